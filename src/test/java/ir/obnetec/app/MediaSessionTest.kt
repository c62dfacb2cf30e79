/*
 * Checks that a media_state message posted through the page's JavaScript bridge posts one
 * notification on the dazzle_media channel, titled from the message, and leaves an active
 * MediaSession in the playing state. It also checks that pausing the activity while media plays
 * does not pause the WebView. Commands sent through the session's system-side callback each become
 * the matching media.* JavaScript call on the page, and media_session_clear removes the
 * notification.
 */
package ir.obnetec.app

import android.app.Notification
import android.app.NotificationManager
import android.media.session.ISessionCallback
import android.media.session.MediaSession
import android.media.session.PlaybackState
import ir.obnetec.app.Launch.field
import ir.obnetec.app.Launch.settle
import ir.obnetec.app.Launch.web
import ir.obnetec.app.bridge.DazzleJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaSessionTest {
    @Test
    fun pageMediaStateShowsSessionWhoseControlsReachThePage() {
        val launched = Launch.main(token = "t")
        val activity = launched.get()
        val bridge = web(activity).getJavascriptInterface("DazzleNative") as DazzleJsBridge
        val nm = shadowOf(activity.getSystemService(NotificationManager::class.java))
        bridge.postMessage("""{"type":"media_state","title":"Chapter 1","activated":true,"playing":true,"positionMs":5000}""")
        settle()
        // single throws if no notification, or more than one, uses the media channel, so this also
        // checks that the message posted exactly one.
        val shown = nm.allNotifications.single { it.channelId == "dazzle_media" }
        assertEquals("Chapter 1", shown.extras.getString(Notification.EXTRA_TITLE))
        launched.pause() // while playing, the page keeps running in the background
        assertFalse(web(activity).wasOnPauseCalled())
        // the session as the system holds it: Robolectric's MediaController is not joined to it
        val media = field(activity, "nativeMediaSession").get(activity)!!
        val session = field(media, "session").get(media) as MediaSession
        assertTrue(session.isActive)
        assertEquals(PlaybackState.STATE_PLAYING, (field(session, "mPlaybackState").get(session) as PlaybackState).state)
        // Commands go through the session's callback stub, the binder object the system calls, so
        // they take the route a system UI command would.
        val system = field(session, "mCbStub").get(session) as ISessionCallback
        // Only the last evaluated script is checked, so each command must produce its own
        // evaluation before the next one runs.
        fun reachesPage(command: () -> Unit, call: String) {
            command()
            settle()
            assertTrue(web(activity).lastEvaluatedJavascript.contains(call))
        }
        reachesPage({ system.onPause("systemui", 0, 0) }, "media.pause()")
        reachesPage({ system.onPlay("systemui", 0, 0) }, "media.play()")
        reachesPage({ system.onSeekTo("systemui", 0, 0, 42000) }, "media.seekTo(42000)")
        // Fast-forward becomes a 15000 ms forward skip, and the notification's first action
        // becomes a 15000 ms backward skip.
        reachesPage({ system.onFastForward("systemui", 0, 0) }, "media.seekBy(15000)")
        reachesPage({ shown.actions[0].actionIntent.send() }, "media.seekBy(-15000)")
        bridge.postMessage("""{"type":"media_session_clear"}""")
        settle()
        assertTrue(nm.allNotifications.none { it.channelId == "dazzle_media" })
    }
}
