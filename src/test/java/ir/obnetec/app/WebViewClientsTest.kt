/*
 * Drives the WebViewClient and WebChromeClient installed on the activity's WebView by calling
 * their callbacks directly, then checks the views and state that change. The covered areas are
 * page-load reveal, error and retry handling, online state across several networks, link routing
 * by host and scheme, the login handoff header rule, fullscreen video and progress. Each test gets
 * a fresh activity through the field initializers.
 */
package ir.obnetec.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.lifecycle.LiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.obnetec.app.Launch.idleFor
import ir.obnetec.app.Launch.request
import ir.obnetec.app.Launch.view
import ir.obnetec.app.Launch.web
import ir.obnetec.app.Launch.webView
import ir.obnetec.app.webview.HeaderInjectingInterceptor.needsHandoffHeader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WebViewClientsTest {
    private val activity = Launch.main(token = "t").get()
    private val client = web(activity).webViewClient
    private val chrome = web(activity).webChromeClient

    /**
     * A host-lookup failure reused for every onReceivedError call below. Whether it counts depends
     * only on the request's main-frame flag.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    @Test
    fun pageLifecycleRevealsContentAndInjectsHooks() {
        val url = "https://webapp.example/fa/reader/3"
        // The callbacks run in the order the WebView sends them. After 500 ms the launch overlay
        // must be gone, the WebView fully opaque and onPageReady evaluated on the page.
        client.onPageStarted(webView(activity), url, null)
        client.onPageCommitVisible(webView(activity), url)
        client.onPageFinished(webView(activity), url)
        idleFor(500)
        assertEquals(View.GONE, view<View>(activity, R.id.launchOverlay).visibility)
        assertEquals(1f, webView(activity).alpha)
        assertTrue(web(activity).lastEvaluatedJavascript.contains("onPageReady"))
        val swipe = view<SwipeRefreshLayout>(activity, R.id.swipeRefresh)
        // Pull-to-refresh is off after the reader page loads and turns on once history moves to
        // the explore page.
        assertFalse(swipe.isEnabled)
        client.doUpdateVisitedHistory(webView(activity), "https://webapp.example/fa/explore", false)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun mainFrameErrorShowsErrorLayoutAndRetryReloads() {
        val errorLayout = view<View>(activity, R.id.errorLayout)
        // An error on a subresource (mainFrame = false) leaves the error layout hidden. Only the
        // main-frame error on the next line shows it.
        client.onReceivedError(webView(activity), request("https://webapp.example/x.png", mainFrame = false), offline)
        assertEquals(View.GONE, errorLayout.visibility)
        client.onReceivedError(webView(activity), request("https://webapp.example/fa/explore"), offline)
        assertEquals(View.VISIBLE, errorLayout.visibility)
        // Retry reloads the URL whose load failed and hides the error layout again.
        view<View>(activity, R.id.retryButton).performClick()
        assertEquals("https://webapp.example/fa/explore", web(activity).lastLoadedUrl)
        assertEquals(View.GONE, errorLayout.visibility)
        // connectivity coming back retries too
        client.onReceivedError(webView(activity), request("https://webapp.example/fa/help"), offline)
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        // onAvailable is reported to every registered callback. After 10 ms the page that failed
        // last (help, not explore) is loaded.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idleFor(10)
        assertEquals("https://webapp.example/fa/help", web(activity).lastLoadedUrl)
    }

    @Test
    fun onlineWhileAnyValidatedNetworkRemains() {
        // The private networkState LiveData is read through reflection, and its value is sampled
        // after each event has been idled.
        val state = Launch.field(activity, "networkState").get(activity) as LiveData<*>
        val callbacks = shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // Builds capabilities holding only the given capability constants.
        fun caps(vararg has: Int) = ShadowNetworkCapabilities.newInstance().also { c -> has.forEach { shadowOf(c).addCapability(it) } }
        val online = caps(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val (wifi, cell) = ShadowNetwork.newInstance(1) to ShadowNetwork.newInstance(2)
        // Sends one event to all registered callbacks, waits 10 ms and returns the current online
        // value.
        fun report(event: (ConnectivityManager.NetworkCallback) -> Unit): Any? {
            callbacks.forEach(event)
            idleFor(10)
            return state.value
        }
        // Both networks come up with INTERNET and VALIDATED.
        listOf(wifi, cell).forEach { n -> report { it.onAvailable(n); it.onCapabilitiesChanged(n, online) } }
        // Cell losing VALIDATED keeps the state online, because wifi is still validated.
        assertEquals(true, report { it.onCapabilitiesChanged(cell, caps(NetworkCapabilities.NET_CAPABILITY_INTERNET)) })
        // Cell is validated again and wifi is lost, so cell alone keeps the state online.
        assertEquals(true, report { it.onCapabilitiesChanged(cell, online); it.onLost(wifi) })
        // Losing the last network turns the state offline.
        assertEquals(false, report { it.onLost(cell) })
    }

    @Test
    fun linksRouteByHostAndScheme() {
        // false lets the WebView load the URL itself, and true means the app took it.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("https://webapp.example/fa/help")))
        // A dazzle link is taken and routed, loading /fa/explore after the same 300 ms delay as
        // deep links.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("dazzle://app/explore")))
        idleFor(300)
        assertEquals("https://webapp.example/fa/explore", web(activity).lastLoadedUrl)
        // A foreign https host and a mailto link each go out as an ACTION_VIEW intent carrying the
        // original URL.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("https://other.example/x")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/x", opened.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("mailto:help@webapp.example")))
        assertEquals("mailto:help@webapp.example", shadowOf(activity).nextStartedActivity.dataString)
        // A javascript: URL is taken but starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("javascript:alert(1)")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun handoffHeaderOnlyForActiveHandoffOnTheLoginHostOverHttps() {
        val login = "https://app.example/fa/login"
        assertTrue(needsHandoffHeader(login, true, "h1"))
        assertTrue(needsHandoffHeader("https://auth.app.example/fa/login", true, "h1"))
        assertFalse(needsHandoffHeader(login, false, "h1"))
        assertFalse(needsHandoffHeader(login, true, " "))
        assertFalse(needsHandoffHeader("https://other.example/fa/login", true, "h1"))
        assertFalse(needsHandoffHeader("https://evilapp.example/fa/login", true, "h1"))
        assertFalse(needsHandoffHeader("http://app.example/fa/login", true, "h1"))
    }

    @Test
    fun fullscreenVideoAndProgress() {
        val video = View(activity)
        var hidden = false
        // The custom view callback records that the page was asked to leave fullscreen.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        val container = view<FrameLayout>(activity, R.id.fullscreenContainer)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(video, container.getChildAt(0))
        // A back press while the video is fullscreen hides and empties the container and calls the
        // callback.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
        assertTrue(hidden)
        chrome.onProgressChanged(webView(activity), 50)
        assertEquals(50, view<ProgressBar>(activity, R.id.progressBar).progress)
    }
}
