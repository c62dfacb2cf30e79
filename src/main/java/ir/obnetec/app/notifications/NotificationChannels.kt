/*
 * Creates the app's two notification channels: one at default importance, with lights and
 * vibration, for pushed messages, and one at low importance for download progress. ensureChannels
 * needs API 26 or later, because NotificationChannel exists only there. It must run before any
 * notification is posted to these ids.
 */
package ir.obnetec.app.notifications

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import ir.obnetec.app.R

object NotificationChannels {
    const val DEFAULT_CHANNEL_ID = "dazzle_default"
    const val DOWNLOADS_CHANNEL_ID = "dazzle_downloads"

    fun ensureChannels(app: Application) {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val defaultChannel =
            NotificationChannel(
                DEFAULT_CHANNEL_ID,
                app.getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = app.getString(R.string.channel_description)
                enableLights(true)
                enableVibration(true)
            }

        // The name and description here are literal Persian strings rather than resources, so they
        // do not change with the device locale.
        val downloadsChannel =
            NotificationChannel(
                DOWNLOADS_CHANNEL_ID,
                "دانلودها",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "پیشرفت دانلود کتاب\u200cهای صوتی"
            }

        // Recreating an existing channel keeps its importance and the user's settings and only
        // refreshes the name and description, so this can run at every start.
        nm.createNotificationChannel(defaultChannel)
        nm.createNotificationChannel(downloadsChannel)
    }
}
