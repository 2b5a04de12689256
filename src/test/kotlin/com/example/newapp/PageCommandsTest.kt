/*
 * Calls the Pos2Print JavaScript bridge directly, as the page would, and checks its effects. These
 * are activities started, preferences and AppConfig written, JavaScript sent back to the page,
 * toasts, launcher broadcasts and printing. Tests that print first build a Printer, so that a
 * paired device exists on the shadow adapter.
 */
package com.example.newapp

import android.content.Intent
import android.provider.Settings
import com.example.newapp.AppTestSupport.Printer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageCommandsTest {
    private val site = "http://slips.test/"

    @Test
    fun sendCommandOpensImageSavesLoginAndToastsOthers() {
        val activity = AppTestSupport.start("baseURL" to site)
        val bridge = AppTestSupport.bridge(activity)
        val web = AppTestSupport.web(activity)
        // Command 800 resolves a relative path against baseURL and opens it with ACTION_VIEW.
        bridge.SendCommand(800, "img/slip.png")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(site + "img/slip.png", view.dataString)

        web.setCanGoBack(true)
        // Command 900 takes user|password|url split on '|'. It saves the username, sets baseURL
        // and goes back one step in the WebView.
        bridge.cmd(900, "ann|secret|http://login.test/")
        assertEquals("ann", AppTestSupport.prefs().getString("baseUsername", ""))
        assertEquals("http://login.test/", AppConfig.baseURL)
        assertEquals(1, web.goBackInvocations)

        // An unknown code falls back to a toast showing the code and its argument.
        bridge.SendCommand(42, "x")
        assertEquals("Command 42: x", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun command901ConnectsAppliesSettingsAndDisconnects() {
        val printer = Printer()
        val bridge = AppTestSupport.bridge(AppTestSupport.startWithPrinter())
        // With three values, 901 shows an empty toast and leaves the printer stream open.
        bridge.SendCommand(901, "1,2,3")
        assertEquals("", ShadowToast.getTextOfLatestToast())
        assertFalse(printer.closed)
        // With seventeen values the app connects, applies them and disconnects without writing
        // bytes, so the drain thread sees the stream end and sets closed.
        bridge.SendCommand(901, (0 until 17).joinToString(","))
        // bytes() is called only to wait until the drain thread has finished reading.
        printer.bytes()
        assertTrue(printer.closed)
        assertEquals(0, printer.bytes().size)
    }

    @Test
    fun pageCallsReachThePageToastsAndLauncher() {
        val activity = AppTestSupport.start("baseURL" to site)
        val bridge = AppTestSupport.bridge(activity)
        val web = AppTestSupport.web(activity)
        bridge.PostCommand(7, "a\"b")
        // PostCommand escapes quotes in its argument before building JS2Command(code,"...").
        assertEquals("javascript:JS2Command(7,\"a\\\"b\")", web.lastLoadedUrl)
        bridge.changeText("hi")
        // changeText wraps the text in strong tags and writes the closing slash as <\/.
        assertEquals("javascript:document.getElementById('test1').innerHTML = \"<strong>hi<\\/strong>\"", web.lastLoadedUrl)
        bridge.showToast("one")
        assertEquals("one", ShadowToast.getTextOfLatestToast())
        bridge.makeText("two")
        assertEquals("two", ShadowToast.getTextOfLatestToast())
        bridge.openURL("page.php")
        assertEquals(site + "page.php", web.lastLoadedUrl)
        bridge.loadURL("http://other.test/")
        assertEquals("http://other.test/", web.lastLoadedUrl)

        // getDeviceInfo starts with the device's ANDROID_ID before the first '|'. The test uses
        // the same fallback when the setting is null.
        val id = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: "000000000000000"
        assertEquals(id, bridge.getDeviceInfo().substringBefore("|"))

        // CreateCustomShortcut sends an INSTALL_SHORTCUT broadcast that carries the given name.
        bridge.CreateCustomShortcut("Slips", site, "Site", 2)
        val broadcast = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.action)
        assertEquals("Slips", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
    }

    @Test
    fun printModuleUrlPrintsThenRedirects() {
        val printer = Printer()
        val activity = AppTestSupport.startWithPrinter("baseURL" to site)
        // An empty module URL prints the test page naming the printer, and after.php is then
        // loaded relative to baseURL.
        AppTestSupport.bridge(activity).doPrintModuleURL("", "after.php")
        assertTrue(printer.text().contains("เครื่องพิมพ์: Slip58"))
        assertEquals(site + "after.php", AppTestSupport.web(activity).lastLoadedUrl)
        AppTestSupport.readyToPrint()
        // Here doPrintModule is expected to end in a toast starting with "Error creating bitmap".
        AppTestSupport.bridge(activity).doPrintModule()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error creating bitmap"))
    }
}
