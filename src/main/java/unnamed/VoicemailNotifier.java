/*
 * Keeps a single voicemail notification in step with a count of new voicemails. update gets the
 * notification service and cancels the notification for a count of zero or less. Otherwise it
 * registers the channel on Android 8 and later and posts under one fixed id, so each call replaces
 * the earlier notification instead of adding another.
 */
package unnamed;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.welsanor.call.voicemail.VoiceMailActivity;

import welsanor.com.root.R;

/**
 * The notification of new voicemails: shown with the count while there are new voicemails,
 * removed when the count drops to 0. Tapping it opens the voicemail screen.
 */
public final class VoicemailNotifier {

    private static final String CHANNEL_ID = "voicemail_channel";
    /**
     * This id is also the pending intent's request code.
     */
    private static final int NOTIFICATION_ID = 7;

    private VoicemailNotifier() {
    }

    /**
     * The context provides the service, the strings and the builder, and the application is the
     * base of the tap intent.
     */
    public static void update(Context context, Application application, int iconResId, int count) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service, nothing is posted and nothing is cancelled.
        if (manager == null) {
            return;
        }
        // A negative count is handled like zero.
        if (count <= 0) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed on each call and keeps that
            // channel's importance.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.voicemails), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(application, VoiceMailActivity.class);
        // NEW_TASK lets the activity start from a notification, outside any activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // UPDATE_CURRENT refreshes a pending intent that already exists with this request code,
        // and IMMUTABLE stops other apps from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(application, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconResId)
                .setContentTitle(context.getString(R.string.voice_mail))
                .setContentText(context.getString(R.string.new_voicemail_count, count))
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Posting under the same id replaces the last notification, so a count of 3 followed by 5
        // shows only 5.
        manager.notify(NOTIFICATION_ID, builder.build());
        Logger2.debug("Voicemail notification: %d new", count);
    }
}
