/*
 * Checks that DazzleFcmService saves a new token in Prefs under KEY_FCM_TOKEN. It also checks that
 * only a message with a body posts a notification, on the dazzle_default channel, whose tap opens
 * MainActivity with the message's url as its data.
 */
package ir.obnetec.app

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import ir.obnetec.app.Launch.app
import ir.obnetec.app.notifications.DazzleFcmService
import ir.obnetec.app.util.AppConfig
import ir.obnetec.app.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Every message built here gets the same message id "m1", and each pair becomes a string data
     * entry.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { putString("google.message_id", "m1"); data.forEach { putString(it.first, it.second) } })

    @Test
    fun tokenIsStoredAndMessagesWithABodyNotify() {
        Launch.freshInstall()
        val service = Robolectric.buildService(DazzleFcmService::class.java).create().get()
        service.onNewToken("fcm-1")
        assertEquals("fcm-1", Prefs.getString(app, AppConfig.KEY_FCM_TOKEN))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A message with a title but no body must post nothing.
        service.onMessageReceived(message("title" to "New"))
        assertTrue(notifications.allNotifications.isEmpty())
        service.onMessageReceived(message("title" to "New", "body" to "A new book", "url" to "dazzle://app/explore"))
        val shown = notifications.allNotifications.single()
        assertEquals("dazzle_default", shown.channelId)
        // The shadow reads the intent saved inside the PendingIntent, so the component and data
        // string can be checked without sending it.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("dazzle://app/explore", tap.dataString)
    }
}
