/*
 * Posts a plain text message as a notification titled with the app name, which expands to the full
 * text and, when tapped, opens the app's launch activity and then disappears. On Android O and
 * later the channel is created on every call before posting. Every call reuses one notification
 * id, so a newer message replaces the one already shown.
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
 * Shows the text of a plain text push as a notification; tapping it opens the app.
 */
public final class TextNotifier {

    /**
     * On Android O and later the notification is posted to this channel, which show creates.
     */
    private static final String CHANNEL_ID = "text_push_channel";
    /**
     * Fixed id, so each message replaces the last one; it is also the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 8;

    private TextNotifier() {
    }

    public static void show(Context context, int iconResId, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service nothing can be posted, so the call does nothing.
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconResId)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        // Null when the package has no launch activity; the notification is then shown without a
        // tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
            builder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
