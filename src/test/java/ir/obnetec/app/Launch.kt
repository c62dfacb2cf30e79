package ir.obnetec.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import ir.obnetec.app.device.DeviceKeyManager
import ir.obnetec.app.testing.FakeAndroidKeyStore
import ir.obnetec.app.util.AppConfig
import ir.obnetec.app.util.Prefs
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Field
import java.time.Duration

/** The launch helper every test shares: a fresh install, then MainActivity as the launcher starts it. */
object Launch {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Robolectric keeps one class loader across tests: the app's per-process caches go with the install. */
    fun freshInstall() {
        FakeAndroidKeyStore.install()
        FakeAndroidKeyStore.reset()
        field(Prefs, "encryptedCached").set(Prefs, null)
        field(DeviceKeyManager, "cachedKey").set(DeviceKeyManager, null)
    }

    /** A private field, for what only the system or a test's stand-in reaches. */
    fun field(owner: Any, name: String): Field = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /** MainActivity from its launcher intent, or from a VIEW intent for [link]; [token] signs in first. */
    fun main(link: String? = null, token: String? = null): ActivityController<MainActivity> {
        freshInstall()
        if (token != null) Prefs.putString(app, AppConfig.KEY_ACCESS_TOKEN, token)
        val intent = if (link == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClass(app, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle { web(controller.get()).lastLoadedUrl != null }
        // what onCreate started itself (the notification permission request) is not the tests' business
        shadowOf(controller.get()).clearNextStartedActivities()
        return controller
    }

    /** Runs the main looper until [done], giving AuthManager's executor thread time between rounds. */
    fun settle(done: () -> Boolean = { true }) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("never settled")
    }

    /** Moves the main looper's clock on by [ms], running what falls due. */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A navigation as the WebView reports it to its client. */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun <T : View> view(activity: MainActivity, id: Int): T = activity.findViewById<T>(id)!!

    fun webView(activity: MainActivity): WebView = view(activity, R.id.webView)

    fun web(activity: MainActivity): ShadowWebView = shadowOf(webView(activity))
}
