package ir.obnetec.app

import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import androidx.core.view.WindowCompat
import ir.obnetec.app.Launch.settle
import ir.obnetec.app.Launch.web
import ir.obnetec.app.Launch.webView
import ir.obnetec.app.bridge.DazzleJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeMessagesTest {
    private val activity = Launch.main(token = "t").get()
    private val bridge = web(activity).getJavascriptInterface("DazzleNative") as DazzleJsBridge

    /** What the page posts through the bridge, and the activity it makes the app start, if any. */
    private fun post(message: String): Intent? {
        bridge.postMessage(message)
        settle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun messagesReachTheirHandlers() {
        val chooser = post("""{"type":"share","title":"T","text":"Listen","url":"https://webapp.example/fa/b/1"}""")!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Listen\n\nhttps://webapp.example/fa/b/1", shared.getStringExtra(Intent.EXTRA_TEXT))
        val external = post("""{"type":"open_external_url","url":"https://other.example/x"}""")!!
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://other.example/x", external.dataString)
        val settings = post("""{"type":"open_native_settings"}""")!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:ir.obnetec.app", settings.dataString)
    }

    @Test
    fun systemUiChangedAppliesThePagesBarColours() {
        assertNull(post("""{"type":"system_ui_changed"}"""))
        assertTrue(web(activity).lastEvaluatedJavascript.contains("statusBarColor"))
        web(activity).lastEvaluatedJavascriptCallback
            .onReceiveValue(""""{\"statusBarColor\":\"#FFFFFF\",\"navigationBarColor\":\"#000000\"}"""")
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        assertEquals(Color.BLACK, activity.window.navigationBarColor)
        val bars = WindowCompat.getInsetsController(activity.window, webView(activity))
        assertTrue(bars.isAppearanceLightStatusBars)
        assertFalse(bars.isAppearanceLightNavigationBars)
    }

    @Test
    fun malformedAndUnknownMessagesChangeNothing() {
        val script = web(activity).lastEvaluatedJavascript
        val statusBar = activity.window.statusBarColor
        assertNull(post("share this"))
        assertNull(post("""{"type":"self_destruct","url":"https://other.example"}"""))
        assertEquals(script, web(activity).lastEvaluatedJavascript)
        assertEquals(statusBar, activity.window.statusBarColor)
    }
}
