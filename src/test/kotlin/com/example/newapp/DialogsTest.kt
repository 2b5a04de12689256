/*
 * Drives the app's two site dialogs: the settings dialog opened from the options menu and the
 * URL-and-login dialog opened by tapping the title. Each test fills in the dialog's text fields,
 * presses a button, and then checks the saved preferences, AppConfig and the WebView's last loaded
 * URL. The second test destroys the activity and overwrites AppConfig before starting again, so
 * its last asserts pass only if the values are read back from the preferences.
 */
package com.example.newapp

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * The link the app falls back to when the settings dialog is saved empty or reset.
     */
    private val default = "http://mobile.demoslip.example/"

    /**
     * Opens the settings dialog from the menu, types text into the EditText that is the layout's
     * second child, and presses the given button. AppTestSupport.click idles the main looper, so
     * the button's handler has run before the caller asserts.
     */
    private fun siteDialog(activity: MainActivity, text: String, which: Int) {
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(dialog).view as LinearLayout).getChildAt(1) as EditText).setText(text)
        AppTestSupport.click(dialog, which)
    }

    @Test
    fun siteLinkSaveResetAndCancel() {
        val activity = AppTestSupport.start()
        siteDialog(activity, "example.test/app/", AlertDialog.BUTTON_POSITIVE)
        assertEquals("http://example.test/app/", AppTestSupport.prefs().getString("baseURL", ""))
        assertEquals("http://example.test/app/", AppTestSupport.web(activity).lastLoadedUrl)
        // The negative button discards the typed text, so AppConfig keeps the link saved before
        // it.
        siteDialog(activity, "other.test/", AlertDialog.BUTTON_NEGATIVE)
        assertEquals("http://example.test/app/", AppConfig.baseURL)
        // Saving an empty entry with the positive button restores the default link.
        siteDialog(activity, "", AlertDialog.BUTTON_POSITIVE)
        assertEquals(default, AppTestSupport.prefs().getString("baseURL", ""))
        // The neutral button resets to the default, whatever was saved before or typed now, as the
        // two asserts after it show.
        siteDialog(activity, "https://kept.test/", AlertDialog.BUTTON_POSITIVE)
        siteDialog(activity, "ignored.test/", AlertDialog.BUTTON_NEUTRAL)
        assertEquals(default, AppTestSupport.prefs().getString("baseURL", ""))
        assertEquals(default, AppTestSupport.web(activity).lastLoadedUrl)
    }

    @Test
    fun urlAndLoginDialogSavesRefusesEmptyAndCancels() {
        val controller = AppTestSupport.launch("baseURL" to "http://old.test/", "baseUsername" to "ann")
        val activity = controller.get()
        // Tapping the title opens the URL-and-login dialog, prefilled from the values passed to
        // launch.
        activity.findViewById<TextView>(R.id.app_name_title).performClick()
        val dialog = ShadowAlertDialog.getLatestDialog()
        val url = dialog.findViewById<EditText>(R.id.edit_url)
        assertEquals("http://old.test/", url.text.toString())
        assertEquals("ann", dialog.findViewById<EditText>(R.id.edit_username).text.toString())

        // Saving with an empty URL only shows a toast, and the dialog stays open.
        url.setText("")
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals("กรุณาใส่ URL", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        url.setText("http://new.test/app")
        dialog.findViewById<EditText>(R.id.edit_username).setText("bob")
        dialog.findViewById<EditText>(R.id.edit_password).setText("pw")
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("http://new.test/app/", AppTestSupport.web(activity).lastLoadedUrl)

        activity.findViewById<TextView>(R.id.app_name_title).performClick()
        val second = ShadowAlertDialog.getLatestDialog()
        // Cancel closes the second dialog and changes nothing.
        second.findViewById<Button>(R.id.btn_cancel).performClick()
        assertFalse(second.isShowing)

        // After the activity is destroyed, AppConfig is set to other values, so the fresh start
        // must reload URL, user and password from what the save wrote.
        controller.pause().stop().destroy()
        AppConfig.baseURL = default
        AppConfig.baseUsername = ""
        AppConfig.basePassword = ""
        AppTestSupport.start()
        assertEquals("http://new.test/app/", AppConfig.baseURL)
        assertEquals("bob:pw", AppConfig.baseUsername + ":" + AppConfig.basePassword)
    }
}
