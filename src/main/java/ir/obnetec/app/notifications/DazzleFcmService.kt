/*
 * Receives Firebase Cloud Messaging events. New registration tokens are saved in the encrypted
 * Prefs. Each incoming message that has a body is shown as a notification on the default channel,
 * and tapping it opens MainActivity with the message's url as the intent data.
 * NotificationChannels.ensureChannels must already have created that channel, or Android 8 and
 * later will not display the notification.
 */
package ir.obnetec.app.notifications

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ir.obnetec.app.MainActivity
import ir.obnetec.app.R
import ir.obnetec.app.util.AppConfig
import ir.obnetec.app.util.Prefs

class DazzleFcmService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    super.onNewToken(token)
    Prefs.putString(this, AppConfig.KEY_FCM_TOKEN, token)
  }

  override fun onMessageReceived(message: RemoteMessage) {
    super.onMessageReceived(message)
    // The title falls back from the notification payload to the data payload to the app name. A
    // body missing from both payloads ends handling without any notification.
    val title = message.notification?.title
      ?: message.data["title"]
      ?: getString(R.string.app_name)
    val body = message.notification?.body
      ?: message.data["body"]
      ?: return
    val url = message.data["url"]

    val intent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      if (!url.isNullOrBlank()) data = Uri.parse(url)
    }
    // Messages without an id all use request code 0. With FLAG_UPDATE_CURRENT, a later message
    // whose intent is equal reuses the same PendingIntent.
    val pending = PendingIntent.getActivity(
      this,
      message.messageId?.hashCode() ?: 0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notif = NotificationCompat.Builder(this, NotificationChannels.DEFAULT_CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title)
      .setContentText(body)
      .setAutoCancel(true)
      .setContentIntent(pending)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build()

    // Any exception from notify is swallowed, so a failed post is dropped silently. Id-less
    // messages use the current time cut to an Int, so they rarely replace each other.
    runCatching {
      NotificationManagerCompat.from(this).notify(message.messageId?.hashCode() ?: System.currentTimeMillis().toInt(), notif)
    }
  }
}
