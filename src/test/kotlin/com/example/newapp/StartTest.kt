package com.example.newapp

import android.view.View
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsSavedSiteAndRegistersBridge() {
        val activity = AppTestSupport.start("baseURL" to "http://slips.test/")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.app_name_title).visibility)
        assertNotNull(activity.findViewById<View>(R.id.btn_test_print))
        assertNotNull(AppTestSupport.bridge(activity))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.myWebView.settings.mixedContentMode)
        assertEquals("http://slips.test/", AppTestSupport.web(activity).lastLoadedUrl)
        assertNotNull(activity.actionBar)
        assertNotNull(AppTestSupport.menu(activity).findItem(R.id.action_settings))
    }

    @Test
    fun autoLoginLoadsAuthenWithAuthorizationHeader() {
        val activity = AppTestSupport.start(
            "baseURL" to "http://slips.test/", "baseAuto" to 1, "baseUsername" to "u", "basePassword" to "p"
        )
        val web = AppTestSupport.web(activity)
        assertEquals("http://slips.test/authen/", web.lastLoadedUrl)
        val metrics = activity.resources.displayMetrics
        val plain = AppConfig.base64ToString(web.lastAdditionalHttpHeaders["Authorization"]!!)
        assertEquals("u:p:TH:${metrics.widthPixels}|${metrics.heightPixels}", plain)
    }
}
