/*
 * Posts a single high-priority push-to-talk notification with the given icon and message as title
 * and ticker. Every call first cancels the previous one under the same fixed ID, so at most one is
 * shown. Vibration follows the app's vibration setting, and sound is switched off on both the
 * builder and, on Android O and later, the channel, which is created on each call.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

object NotificationHelper {
    private const val NOTIFICATION_ID = 999
    /**
     * The ID is the class's fully qualified name plus a suffix, so it stays the same across calls
     * and every post reuses the same channel.
     */
    private val CHANNEL_ID =
        NotificationHelper::class.java.name + ":PTT_NOTIF_CHANNEL_ID"

    private fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun showPttNotification(context: Context, icon: Int, message: String) {
        val nm = getNotificationManager(context)
        // Cancelling first, with the same ID used in notify below, makes each call replace rather
        // than stack.
        nm.cancel(NOTIFICATION_ID)
        val b = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setTicker(message)
            .setContentTitle(message)
            .setSound(null)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        // Lights are always requested. Vibration is added to the defaults only when the app
        // setting is enabled.
        val vibrate = AppSettings.getInstance().isVibrationEnabled(context)
        if (vibrate) {
            b.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
        } else {
            b.setDefaults(Notification.DEFAULT_LIGHTS)
        }
        val CHANNEL_NAME = "PTT"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            mChannel.enableLights(true)
            mChannel.enableVibration(vibrate)
            mChannel.setSound(null, null)
            nm.createNotificationChannel(mChannel)
        }
        val n = b.build()
        // The auto-cancel flag is set after build, directly on the Notification, so the posted
        // notification is removed when tapped.
        n.flags = n.flags or Notification.FLAG_AUTO_CANCEL
        nm.notify(NOTIFICATION_ID, n)
    }
}
