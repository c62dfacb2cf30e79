package ir.obnetec.app

import android.app.NotificationManager
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, under Robolectric as the Android host: not a test. Robolectric creates DazzleApp;
 * MainActivity is launched from its launcher intent, or from the deep link given as -Dlink=...,
 * and what it shows is printed.
 *   mvn -B test -Dtest=StartApp [-Dlink=dazzle://app/explore]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        // installs the keystore stand-in, launches, and lets the main looper and AuthManager settle
        val activity = Launch.main(link).get()
        val views = mapOf(
            "swipeRefresh" to R.id.swipeRefresh, "webView" to R.id.webView, "progressBar" to R.id.progressBar,
            "errorLayout" to R.id.errorLayout, "retryButton" to R.id.retryButton,
            "launchOverlay" to R.id.launchOverlay, "fullscreenContainer" to R.id.fullscreenContainer,
        ).filterValues { activity.findViewById<View>(it)?.isShown == true }.keys
        val channels = activity.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        println("link: ${link ?: "(launcher)"}")
        println("loaded url: ${Launch.web(activity).lastLoadedUrl}")
        println("visible views: ${views.joinToString()}")
        println("notification channels: ${channels.joinToString()}")
    }
}
