/*
 * Posts one notification per missed call on its own channel. The notification is identified by the
 * user-and-server tag plus the call id's hash, and tapping it launches the app.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import welsanor.com.root.R;

/**
 * Tells the user of a missed incoming call: a notification per call, tagged with the user and
 * server it was missed on, that opens the app (its call history) when tapped.
 */
public final class CallHistoryReporter {

    /**
     * The single channel that holds every missed-call notification.
     */
    private static final String CHANNEL_ID = "missed_call_channel";

    private CallHistoryReporter() {
    }

    public static void reportMissedCall(Context context, String user, String serverAddress, String callId,
                                        String displayName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager, the missed call is not reported and nothing is logged.
        if (manager == null) {
            return;
        }
        // Channels exist only from Android 8.0; the channel is created on each report, which
        // registers it the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.missed_call), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the package has no launch intent, the notification opens nothing on tap; the call
        // id's hash as request code keeps one PendingIntent per call.
        PendingIntent pendingIntent = intent == null ? null : PendingIntent.getActivity(context, callId.hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_missed_call)
                .setContentTitle(context.getString(R.string.missed_call))
                .setContentText(displayName)
                .setCategory(android.app.Notification.CATEGORY_MISSED_CALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The tag and id together identify the notification: reporting the same call again for
        // user 100 on server s1 (tag 100@s1) replaces it, while other users or servers keep their
        // own.
        manager.notify(user + "@" + serverAddress, callId.hashCode(), builder.build());
        Logger2.debug("Missed call %s from %s reported", callId, displayName);
    }
}
