/*
 * Checks that slips are fetched from a local SlipSite process and printed on the shadow Bluetooth
 * printer, either as a raster image or as decoded bytes. One site serves the whole class and is
 * stopped after it. Each test routes PrintDownloadTask onto AppTestSupport's single-thread
 * executor, starts a download from the menu or the JavaScript bridge, and waits with
 * awaitDownload. It then reads what the printer received. The site's request log shows which path,
 * query and cookie the app sent.
 */
package com.example.newapp

import android.app.AlertDialog
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.widget.ImageView
import com.example.newapp.AppTestSupport.Printer
import com.example.newapp.AppTestSupport.indexOf
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    companion object {
        /**
         * It is started once per class because it spawns a separate Java process; the companion
         * initialiser runs before the first test.
         */
        private val site = AppTestSupport.SlipSite()

        @AfterClass @JvmStatic
        fun stopSite() = site.close()
    }

    /**
     * The raster header prefix this test looks for: GS v 0 mode 0, then a width of 48 bytes (48, 0
     * little-endian), which is 384 dots.
     */
    private val raster = byteArrayOf(0x1D, 0x76, 0x30, 0, 48, 0)

    @Before
    fun routeDownloads() = AppTestSupport.useDownloads()

    /** Reads the token back from the printed raster: the slip draws each character as a row of 8 cells. */
    private fun tokenIn(bytes: ByteArray): String {
        // Skipping the 6-byte prefix and the two height bytes lands on the first pixel row. The
        // height is read little-endian from the two bytes just before it.
        val at = bytes.indexOf(raster) + 8
        val height = (bytes[at - 2].toInt() and 0xFF) + (bytes[at - 1].toInt() shl 8)
        // Each character takes 16 pixel rows. For character r the code samples pixel row r*16+8,
        // and reads cell b at byte b*6+3, the middle of its 6 bytes. Dark cells give 1 bits, most
        // significant first, forming the character code; for example, a height of 32 yields two
        // characters.
        return (0 until height / 16).map { row ->
            (0 until 8).fold(0) { c, bit -> (c shl 1) or (if (bytes[at + (row * 16 + 8) * 48 + bit * 6 + 3] != 0.toByte()) 1 else 0) }.toChar()
        }.joinToString("")
    }

    @Test
    fun menuPrintOnSlipPageDownloadsImageOrHexWithCookie() {
        // With preview off, the menu print on a slip page downloads the image. The log shows the
        // token, result=img and the page's cookie being sent.
        val printer = Printer()
        val activity = AppTestSupport.startWithPrinter("baseURL" to site.url, "mprintPreview" to false)
        CookieManager.getInstance().setCookie(site.url, "PHPSESSID=s1")
        AppTestSupport.finishPage(activity, site.url + "slip.php?token=T6")
        assertTrue(AppTestSupport.menu(activity).findItem(R.id.action_printsend).isVisible)
        shadowOf(activity).clickMenuItem(R.id.action_printsend)
        AppTestSupport.awaitDownload()
        assertEquals("T6", tokenIn(printer.bytes()))
        assertTrue(site.logged("GET /slip_img.php?token=T6&result=img cookie=PHPSESSID=s1"))

        // With baseFont empty, the same menu item delivers plain bytes instead of a raster.
        // readyToPrint clears the two-second gap first.
        AppConfig.baseFont = ""
        AppTestSupport.readyToPrint()
        val before = printer.bytes().size
        shadowOf(activity).clickMenuItem(R.id.action_printsend)
        AppTestSupport.awaitDownload()
        // Only the bytes sent since the first print are compared.
        val hex = printer.bytes().copyOfRange(before, printer.bytes().size)
        assertEquals("\u001B@Slip\nToken: T6\n\n", String(hex, Charsets.UTF_8))
    }

    @Test
    fun previewShowsBlackAndWhiteImageAndPrintsIt() {
        val printer = Printer()
        val activity = AppTestSupport.startWithPrinter("baseURL" to site.url, "mprintPreview" to true)
        // Command 801 downloads the image at a path relative to baseURL. With preview on, nothing
        // reaches the printer until the dialog's positive button is pressed.
        AppTestSupport.bridge(activity).SendCommand(801, "slip_img.php?token=P7")
        AppTestSupport.awaitDownload()
        assertEquals(0, printer.bytes().size)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val shown = shadowOf(dialog).view.findViewById<ImageView>(R.id.imageView).drawable.intrinsicWidth
        // The previewed bitmap is 384 pixels wide, matching the 48-byte raster rows.
        assertEquals(384, shown)
        AppTestSupport.click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("P7", tokenIn(printer.bytes()))
    }

    @Test
    fun bridgePrintsSlipByTokenAndRedirects() {
        val printer = Printer()
        val activity = AppTestSupport.startWithPrinter("baseURL" to site.url, "baseFont" to "")
        val bridge = AppTestSupport.bridge(activity)
        // The redirect path is resolved against baseURL, so done.php is loaded as site.url +
        // "done.php" once printing is done.
        bridge.escpFromURL("token=R9", "done.php")
        AppTestSupport.awaitDownload()
        assertTrue(printer.text().endsWith("Token: R9\n\n"))
        assertEquals(site.url + "done.php", AppTestSupport.web(activity).lastLoadedUrl)

        // Each later print is preceded by readyToPrint, because a print within two seconds of the
        // last one is refused.
        AppTestSupport.readyToPrint()
        bridge.escpTextPrint("token=E2")
        AppTestSupport.awaitDownload()
        assertTrue(printer.text().endsWith("Token: E2\n\n"))

        AppTestSupport.readyToPrint()
        bridge.printTextURL("token=U4")
        AppTestSupport.awaitDownload()
        assertTrue(printer.text().endsWith("Token: U4\n\n"))

        // The page may pass the query alone; the WebView looks methods up by name and argument count.
        AppTestSupport.readyToPrint()
        // single throws unless exactly one such method exists, so this also checks that the
        // one-argument overload stays exposed to the page.
        bridge.javaClass.methods.single {
            it.name == "escpFromURL" && it.parameterCount == 1 && it.isAnnotationPresent(JavascriptInterface::class.java)
        }.invoke(bridge, "token=Q1")
        AppTestSupport.awaitDownload()
        assertTrue(printer.text().endsWith("Token: Q1\n\n"))

        AppTestSupport.readyToPrint()
        // cmd 810 takes a full path with result=text. The printed text keeps the alignment codes,
        // and a Print Complete toast follows.
        bridge.cmd(810, "slip_txt.php?token=B3&result=text")
        AppTestSupport.awaitDownload()
        assertTrue(printer.text().endsWith("\u001Ba\u0001Slip\n\u001Ba\u0000Token: B3\n"))
        assertEquals("Print Complete", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun siteDownPrintsNothing() {
        val printer = Printer()
        // Binding a ServerSocket and closing it yields a port nothing listens on, so the download
        // fails.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        val activity = AppTestSupport.startWithPrinter("baseURL" to "http://127.0.0.1:$closed/")
        AppTestSupport.bridge(activity).getprint_slip2("token=D1", "")
        AppTestSupport.awaitDownload()
        // The failed download shows a toast, and no bytes reach the printer.
        assertEquals("ไม่สามารถดาวน์โหลดข้อมูลได้", ShadowToast.getTextOfLatestToast())
        assertEquals(0, printer.bytes().size)
    }

    @Test
    fun settingsFromThePageChangeWhatTheAppDoes() {
        // Only the shadow adapter and paired device are needed here, so the Printer object is not
        // kept.
        Printer()
        val controller = AppTestSupport.launch("baseURL" to site.url, "basePrinter" to "P", "basePrinterMac" to AppTestSupport.PRINTER_MAC)
        // saveSetting takes XML: an empty baseFont, baseAuto set to 1, and an allowDisconnect
        // value that is not a boolean.
        AppTestSupport.bridge(controller.get()).saveSetting(
            "<setting><baseFont></baseFont><baseAuto>1</baseAuto><allowDisconnect>maybe</allowDisconnect></setting>"
        )
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        AppTestSupport.bridge(controller.get()).escpFromURL("token=S5", "")
        AppTestSupport.awaitDownload()
        // With baseFont empty, escpFromURL asks slip_txt.php for result=hex.
        assertTrue(site.logged("GET /slip_txt.php?token=S5&result=hex"))

        // After the restart, the values come back from the preferences. baseAuto 1 makes the start
        // load site.url + "authen/", the printer name given to launch is left untouched, and
        // "maybe" reads as false.
        controller.pause().stop().destroy()
        AppConfig.baseFont = "TH"
        AppConfig.baseAuto = 0
        val again = AppTestSupport.start()
        assertEquals("", AppConfig.baseFont)
        assertEquals(site.url + "authen/", AppTestSupport.web(again).lastLoadedUrl)
        assertEquals("P", AppConfig.basePrinter)
        assertEquals(false, AppConfig.allowDisconnect)
    }
}
