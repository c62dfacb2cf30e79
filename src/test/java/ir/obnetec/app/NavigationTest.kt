/*
 * Checks deep links delivered through newIntent and the order in which a back press is handled.
 * The fields launch a new activity for each test, because JUnit creates a new test instance for
 * each test method.
 */
package ir.obnetec.app

import android.content.Intent
import android.net.Uri
import ir.obnetec.app.Launch.idleFor
import ir.obnetec.app.Launch.web
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val launched = Launch.main(token = "t")
    private val activity = launched.get()

    /**
     * Delivers the link as a new ACTION_VIEW intent. The URL returned is whatever is loaded at
     * once, which the tests ignore because routed loads come later.
     */
    private fun open(link: String): String {
        launched.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        return web(activity).lastLoadedUrl
    }

    @Test
    fun deepLinksLoadKnownRoutesAfterTheirDelay() {
        open("dazzle://app/library")
        // After 299 ms the earlier foryou page is still loaded. One more ms reaches the 300 ms
        // delay, and the library route loads as /fa/my-library.
        idleFor(299)
        assertEquals("https://webapp.example/fa/foryou", web(activity).lastLoadedUrl)
        idleFor(1)
        assertEquals("https://webapp.example/fa/my-library", web(activity).lastLoadedUrl)
        // A link on the web app's own host loads unchanged, with its path and query.
        open("https://webapp.example/fa/reader/7?p=2")
        idleFor(300)
        assertEquals("https://webapp.example/fa/reader/7?p=2", web(activity).lastLoadedUrl)
        // An unknown route and a foreign host both load nothing, so after 300 ms the reader URL is
        // still the last one loaded.
        open("dazzle://app/unknown")
        open("https://other.example/x")
        idleFor(300)
        assertEquals("https://webapp.example/fa/reader/7?p=2", web(activity).lastLoadedUrl)
    }

    /** A back press, with the page's handleBack answering [pageHandled]. */
    private fun back(pageHandled: Boolean) {
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(web(activity).lastEvaluatedJavascript.contains("handleBack"))
        // The callback receives the page's answer as the string "true" or "false", the JSON text
        // that evaluateJavascript hands back.
        web(activity).lastEvaluatedJavascriptCallback.onReceiveValue(pageHandled.toString())
    }

    @Test
    fun backGoesToThePageThenHistoryThenAsksBeforeExit() {
        // Expected order: if the page handles the press, history is not touched. If it does not,
        // goBack runs while history exists. With no history, the first press shows the exit toast
        // and the second finishes the activity.
        web(activity).setCanGoBack(true)
        back(pageHandled = true)
        assertEquals(0, web(activity).goBackInvocations)
        back(pageHandled = false)
        assertEquals(1, web(activity).goBackInvocations)
        web(activity).setCanGoBack(false)
        back(pageHandled = false)
        assertEquals(activity.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        back(pageHandled = false)
        assertTrue(activity.isFinishing)
    }
}
