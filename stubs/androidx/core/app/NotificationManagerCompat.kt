// Small working replacement for androidx.core's NotificationManagerCompat (not served here): hands
// on to the framework's NotificationManager.
package androidx.core.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    companion object {
        fun from(context: Context) =
            NotificationManagerCompat(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }

    fun createNotificationChannel(channel: NotificationChannel) {
        manager.createNotificationChannel(channel)
    }
}
