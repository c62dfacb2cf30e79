package ir.obnetec.app

import android.app.NotificationManager
import android.util.TypedValue
import android.view.View
import ir.obnetec.app.Launch.view
import ir.obnetec.app.Launch.web
import ir.obnetec.app.Launch.webView
import ir.obnetec.app.webview.DazzleWebChromeClient
import ir.obnetec.app.webview.DazzleWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appCreatesBothNotificationChannels() {
        val nm = Launch.app.getSystemService(NotificationManager::class.java)!!
        assertEquals(Launch.app.getString(R.string.channel_name), nm.getNotificationChannel("dazzle_default").name)
        assertNotNull(nm.getNotificationChannel("dazzle_downloads"))
    }

    @Test
    fun mainScreenOpensWithItsViewsAndWebViewSetUp() {
        val activity = Launch.main(token = "t").get()
        listOf(R.id.swipeRefresh, R.id.progressBar, R.id.errorLayout, R.id.retryButton, R.id.launchOverlay,
            R.id.fullscreenContainer).forEach { assertNotNull(activity.findViewById<View>(it)) }
        assertEquals(View.VISIBLE, view<View>(activity, R.id.launchOverlay).visibility)
        // the splash hands over to Theme.Dazzle
        val primary = TypedValue().also { activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true) }
        assertEquals(activity.getColor(R.color.dazzle_navy), primary.data)
        val settings = webView(activity).settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.userAgentString.endsWith("DazzleApp/Android"))
        assertNotNull(web(activity).getJavascriptInterface("DazzleNative"))
        assertTrue(web(activity).webViewClient is DazzleWebViewClient)
        assertTrue(web(activity).webChromeClient is DazzleWebChromeClient)
    }

    @Test
    fun signedInStartLoadsForYou() {
        assertEquals("https://webapp.example/fa/foryou", web(Launch.main(token = "t").get()).lastLoadedUrl)
    }

    @Test
    fun signedOutStartWithNoNetworkEndsOnWebLogin() {
        assertEquals("https://webapp.example/fa/login", web(Launch.main().get()).lastLoadedUrl)
    }
}
