/*
 * Covers how MainActivity moves around the site: menu items that show or hide per page, the back
 * key, and which links stay in the WebView. The WebView is Robolectric's shadow, so tests set
 * canGoBack by hand. They check goBackInvocations, reloadInvocations and lastLoadedUrl instead of
 * real navigation.
 */
package com.example.newapp

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val site = "http://slips.test/"

    /**
     * Sends both the down and the up event, then idles so that any dialog the handler posts exists
     * before the asserts.
     */
    private fun pressBack(activity: MainActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        AppTestSupport.idle()
    }

    @Test
    fun menuItemsFollowThePageAndDoTheirWork() {
        val activity = AppTestSupport.start("baseURL" to site)
        val web = AppTestSupport.web(activity)
        val menu = AppTestSupport.menu(activity)
        // On the site root the print, logout and back items are hidden; back is also hidden
        // because canGoBack is still false.
        AppTestSupport.finishPage(activity, site)
        assertFalse(menu.findItem(R.id.action_printsend).isVisible)
        assertFalse(menu.findItem(R.id.action_logout).isVisible)
        assertFalse(menu.findItem(R.id.action_back).isVisible)

        // With history present and a slip page finished, all three items become visible; their
        // visibility follows onPageFinished, which finishPage calls.
        web.setCanGoBack(true)
        AppTestSupport.finishPage(activity, site + "slip2b.php?token=1")
        assertTrue(menu.findItem(R.id.action_printsend).isVisible)
        assertTrue(menu.findItem(R.id.action_logout).isVisible)
        assertTrue(menu.findItem(R.id.action_back).isVisible)

        shadowOf(activity).clickMenuItem(R.id.action_back)
        assertEquals(1, web.goBackInvocations)
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        assertEquals(1, web.reloadInvocations)
        shadowOf(activity).clickMenuItem(R.id.action_logout)
        assertEquals(site + "logout.php", web.lastLoadedUrl)
        // The home button runs the page's doMenu(100) through a javascript: URL instead of
        // navigating.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals("javascript:doMenu(100)", web.lastLoadedUrl)
    }

    @Test
    fun backKeyGoesBackOrAsksBeforeLeaving() {
        val activity = AppTestSupport.start("baseURL" to site)
        val web = AppTestSupport.web(activity)
        web.setCanGoBack(true)
        // On a report page, back goes one step back in history and shows no dialog.
        activity.myWebView.loadUrl(site + "report.php")
        pressBack(activity)
        assertEquals(1, web.goBackInvocations)
        assertEquals(null, ShadowDialog.getLatestDialog())

        // On login.php, back does not go back (the count stays 1) and asks before exiting.
        // Confirming either finishes the activity or moves the task back, and both count as
        // leaving.
        activity.myWebView.loadUrl(site + "login.php")
        pressBack(activity)
        assertEquals(1, web.goBackInvocations)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).message)
        AppTestSupport.click(dialog, android.app.AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing || shadowOf(activity).isTaskMovedToBack())
    }

    @Test
    fun linksOnTheAppHostStayOthersOpenTheBrowser() {
        val activity = AppTestSupport.start("baseURL" to site)
        val client = AppTestSupport.web(activity).webViewClient
        // Host matching ignores case, so SLIPS.test loads inside the WebView and starts no
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, "http://SLIPS.test/list.php"))
        assertEquals("http://SLIPS.test/list.php", AppTestSupport.web(activity).lastLoadedUrl)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // A link to another host is still reported as handled, but it is opened with ACTION_VIEW
        // outside the app.
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, "https://news.test/a"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://news.test/a", started.dataString)
    }
}
