/*
 * Picks the sound for an incoming call: an alert-level or false-voice raw resource, a PSTN tone
 * chosen in preferences, or the user's ringing tone, falling back to the system default or a
 * packaged tone. getRingingToneUri and setRingtoneDataSource both read pref_ringing_tone and map a
 * fixed marker string to a packaged raw file. getDefaultRingtoneUri supplies that marker when no
 * system default is used. The static pstnCallEnabled flag, set through setPstnCall, decides
 * together with a login version check whether the PSTN choice from getPstnRingtoneUriForType
 * applies.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.welsanor.call.LinphoneManager;
import com.welsanor.call.R;

import java.io.IOException;

public class RingtoneUtils {

    /**
     * Feeds the player either an opened raw resource or a URI. isFalseVoice wins over everything,
     * and phone devices map alertLevel 1 to 6 to one raw file each; any other case leaves afd null
     * and falls back to the ringing tone preference.
     */
    public static void setRingtoneDataSource(Context context, MediaPlayer player,
                                             int alertLevel, boolean isFalseVoice) {
        AssetFileDescriptor afd = null;

        if (isFalseVoice) {
            afd = context.getResources().openRawResourceFd(R.raw.call_waiting_normal_loud);
        } else if (DeviceFeatures.isPhoneDevice()) {
            switch (alertLevel) {
                case 1:
                    afd = context.getResources().openRawResourceFd(R.raw.acute_normal_minus15db);
                    break;
                case 2:
                    afd = context.getResources().openRawResourceFd(R.raw.acute_emergency_minus15db);
                    break;
                case 3:
                    afd = context.getResources().openRawResourceFd(R.raw.acute_sensor_minus15db);
                    break;
                case 4:
                    afd = context.getResources().openRawResourceFd(R.raw.acute_high_priority_minus15db);
                    break;
                case 5:
                    afd = context.getResources().openRawResourceFd(R.raw.acute_medium_priority_minus15db);
                    break;
                case 6:
                    afd = context.getResources().openRawResourceFd(R.raw.acute_low_priority_minus15db);
                    break;
            }
        }
        // An IOException from setDataSource is only printed, so the player may be left without a
        // data source; afd, once opened, is closed in finally in every case.
        try {
            if (afd != null) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                String uriPath = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(
                        context.getString(R.string.pref_ringing_tone),
                        getDefaultRingtoneUri(context));

                // Same marker mapping as getRingingToneUri, applied here through the Context form
                // of setDataSource.
                player.setDataSource(context, uriPath.equals("com.welsanor.settings.RootSettingsPresenter.WELSANOR_RINGING_TONE")
                        ? Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + (DeviceFeatures.usesPitNotification(context) ? "pit_notification" : "morning"))
                        : Uri.parse(uriPath));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Alert levels 1 to 6 on a phone device always win. Otherwise a PSTN call that passes the
     * login version check uses the PSTN tone, which on phone devices also needs a non-zero
     * pref_pstn_ringtone.
     */
    public static Ringtone getRingtone(Context context, int alertLevel) {
        Uri ringtoneUri;
        if (DeviceFeatures.isPhoneDevice()) {

            int pstnRingtone = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt(
                    context.getString(R.string.pref_pstn_ringtone), 0);
            switch (alertLevel) {
                case 1:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_normal_minus15db");
                    break;
                case 2:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_emergency_minus15db");
                    break;
                case 3:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_sensor_minus15db");
                    break;
                case 4:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_high_priority_minus15db");
                    break;
                case 5:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_medium_priority_minus15db");
                    break;
                case 6:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_low_priority_minus15db");
                    break;
                default:
                    // On phone devices, any level outside 1 to 6 lands here.
                    if (isPstnCall() && AppUtils.isLoginVersionAtLeast533(context) && pstnRingtone != 0) {
                        ringtoneUri = getPstnRingtoneUriForType(context);
                    } else {
                        ringtoneUri = getRingingToneUri(context);
                    }
            }
        } else {
            // There is no preference check here, but a stored 0 still ends at getRingingToneUri
            // through the default branch of getPstnRingtoneUriForType, so the result matches.
            if (isPstnCall() && AppUtils.isLoginVersionAtLeast533(context)) {
                ringtoneUri = getPstnRingtoneUriForType(context);
            } else {
                ringtoneUri = getRingingToneUri(context);
            }
        }
        Logger2.debug("ringtoneUri = " + ringtoneUri);
        return RingtoneManager.getRingtone(context, ringtoneUri);
    }

    /**
     * Returns the system ringtone URI only when DeviceFeatures allows it and the system reports
     * one; otherwise it returns the marker string that maps to a packaged tone.
     */
    public static String getDefaultRingtoneUri(Context context) {
        if (DeviceFeatures.hasSystemDefaultRingtone()) {
            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
            if (defaultUri != null) {
                return defaultUri.toString();
            }
        }
        return "com.welsanor.settings.RootSettingsPresenter.WELSANOR_RINGING_TONE";
    }

    /**
     * Same choice as getRingtone, but the alert level comes from LinphoneManager's ring type and
     * the URI itself is returned; every branch assigns it, so the initial null is never returned.
     */
    public static Uri getPstnRingtoneUri(Context context) {
        Uri ringtoneUri = null;
        if (DeviceFeatures.isPhoneDevice()) {

            int pstnRingtone = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt(
                    context.getString(R.string.pref_pstn_ringtone), 0);
            switch (LinphoneManager.getInstance().getRingType()) {
                case 1:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_normal_minus15db");
                    break;
                case 2:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_emergency_minus15db");
                    break;
                case 3:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_sensor_minus15db");
                    break;
                case 4:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_high_priority_minus15db");
                    break;
                case 5:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_medium_priority_minus15db");
                    break;
                case 6:
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/acute_low_priority_minus15db");
                    break;
                default:
                    if (isPstnCall() && AppUtils.isLoginVersionAtLeast533(context) && pstnRingtone != 0) {
                        Logger2.debug("PSTNCall enable acute");
                        ringtoneUri = getPstnRingtoneUriForType(context);
                    } else {
                        ringtoneUri = getRingingToneUri(context);
                    }
            }
        } else {
            if (isPstnCall() && AppUtils.isLoginVersionAtLeast533(context)) {
                Logger2.debug("PSTNCall enable");
                ringtoneUri = getPstnRingtoneUriForType(context);
            } else {
                ringtoneUri = getRingingToneUri(context);
            }
        }
        Logger2.debug("ringtoneUri = " + ringtoneUri);
        return ringtoneUri;
    }

    /**
     * Stored values 1 to 4 each select one packaged tone; 0 or any other value falls back to
     * getRingingToneUri.
     */
    public static Uri getPstnRingtoneUriForType(Context context) {
        Uri ringtoneUri = null;
        int pstnRingtone = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt(
                context.getString(R.string.pref_pstn_ringtone), 0);
        switch (pstnRingtone) {
            case 1:
                ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/slow_jams");
                break;
            case 2:
                ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/upbeat");
                break;
            case 3:
                ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/simple_tone");
                break;
            case 4:
                ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/business_phone_ringtone");
                break;
            default:
                ringtoneUri = getRingingToneUri(context);
        }
        return ringtoneUri;
    }

    /**
     * Static flag shared by all callers and read by every PSTN check in this class.
     */
    public static Boolean pstnCallEnabled = false;

    public static boolean isPstnCall() {
        return pstnCallEnabled;
    }

    /**
     * Callers must pass a non-null value, since isPstnCall unboxes the field and would throw
     * NullPointerException on null.
     */
    public static void setPstnCall(Boolean pstnCall) {
        Logger2.debugFormat("setPSTNCall : %s", pstnCall);
        pstnCallEnabled = pstnCall;
    }

    /**
     * A stored URI string is parsed as it is. The marker, which is also the default when
     * getDefaultRingtoneUri finds no system tone, becomes an android.resource URI for raw
     * pit_notification or morning, depending on DeviceFeatures.usesPitNotification.
     */
    public static Uri getRingingToneUri(Context context) {
        String uriPath = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_ringing_tone),
                RingtoneUtils.getDefaultRingtoneUri(context));

        return uriPath.equals("com.welsanor.settings.RootSettingsPresenter.WELSANOR_RINGING_TONE")
                ? Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + (DeviceFeatures.usesPitNotification(context) ? "pit_notification" : "morning"))
                : Uri.parse(uriPath);
    }
}
