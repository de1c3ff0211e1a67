package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import welsanor.com.root.R;

/**
 * Reads the user's call and notification settings from the default shared preferences (the
 * keys the settings screens write).
 */
public final class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    // No settings screen writes these yet, so attachments download automatically by default.
    private static final String PREF_IMAGE_AUTO_DOWNLOAD = "pref_image_auto_download";
    private static final String PREF_AUDIO_AUTO_DOWNLOAD = "pref_audio_auto_download";

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Calls ring unless do-not-disturb is on. */
    public boolean isRingAllowed(Context context) {
        return !prefs(context).getBoolean(context.getString(R.string.pref_dnd), false);
    }

    public boolean isVibrateAllowed(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.pref_vibrate_for_call), true);
    }

    public boolean isSoundEnabled(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.pref_sounds), true);
    }

    public boolean isVibrationEnabled(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.pref_vibrate), true);
    }

    /** The chosen message notification tone, else the system's default notification sound. */
    public Uri getNotificationToneUri(Context context) {
        String tone = prefs(context).getString(context.getString(R.string.pref_notification_tone), null);
        return tone != null ? Uri.parse(tone) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    public Uri getNotificationSound(Context context) {
        return getNotificationToneUri(context);
    }

    public boolean isImageAutoDownloadEnabled(Context context) {
        return prefs(context).getBoolean(PREF_IMAGE_AUTO_DOWNLOAD, true);
    }

    public boolean isAudioAutoDownloadEnabled(Context context) {
        return prefs(context).getBoolean(PREF_AUDIO_AUTO_DOWNLOAD, true);
    }
}
