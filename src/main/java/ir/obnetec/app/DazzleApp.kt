/*
 * Publishes the Application object as a global instance and creates notification channels when the
 * process starts.
 */
package ir.obnetec.app

import android.app.Application

import ir.obnetec.app.notifications.NotificationChannels

class DazzleApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        NotificationChannels.ensureChannels(this)
    }

    companion object {
        /**
         * Assigned only in onCreate, so reading it before then throws an uninitialized-property
         * exception.
         */
        lateinit var instance: DazzleApp
            private set
    }
}
