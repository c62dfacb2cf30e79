package ir.obnetec.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import ir.obnetec.app.testing.FakeAndroidKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, under Robolectric as the Android host: not a test. Launches MainActivity from its
 * launcher intent, or from the deep link given as -Dlink=..., and prints what it shows.
 *   mvn -B test -Dtest=StartApp [-Dlink=dazzle://app/explore]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // The device's keystore, which Robolectric lacks; Robolectric has created DazzleApp already.
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val intent = (if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView))
        // Lets the main looper and AuthManager's executor settle: the first page load ends it.
        for (round in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (web.lastLoadedUrl != null) break
            Thread.sleep(10)
        }
        val views = mapOf(
            "swipeRefresh" to R.id.swipeRefresh, "webView" to R.id.webView, "progressBar" to R.id.progressBar,
            "errorLayout" to R.id.errorLayout, "retryButton" to R.id.retryButton,
            "launchOverlay" to R.id.launchOverlay, "fullscreenContainer" to R.id.fullscreenContainer,
        ).filterValues { activity.findViewById<View>(it)?.isShown == true }.keys
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        println("link: ${link ?: "(launcher)"}")
        println("loaded url: ${web.lastLoadedUrl}")
        println("visible views: ${views.joinToString()}")
        println("notification channels: ${channels.joinToString()}")
    }
}
