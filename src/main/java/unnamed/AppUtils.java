/*
 * Static helpers for an Android app. Most methods are one-line getters and setters over the
 * default SharedPreferences that hold server licences, feature switches, presence, alert dialog
 * text and migration flags, and each reader supplies its own default when a key is missing. The
 * version gates read the server version stored by saveLastLoginServerVersion and compare it
 * through normalizeVersion and padSegments. The server time zone helpers share the static
 * serverTimeDiff cache, which saveServerTimezone refreshes after it stores a new offset. DeviceId
 * caches one UUID in a volatile field and also persists it in its own preference file. The
 * remaining helpers format dates, times, durations and phone numbers, inspect device, power and
 * lifecycle state, and build intent flags, dialogs and local broadcasts.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.frsiplibrary.R;
import com.welsanor.frsiplibrary.fcm.FirebaseHelper;
import com.welsanor.frsiplibrary.presence.State;
import com.welsanor.frsiplibrary.profile.Profile;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Tag passed to Logger2 by the Kyocera model check below.
     */
    public static final String logTag = "u55";
    /**
     * Cached difference in seconds between the server's UTC offset and the device's raw offset,
     * shared by every caller in the process. The value -1 marks it as not yet computed, so
     * getServerTimeDiff fills it on first use, and saveServerTimezone forces a refresh when the
     * offset changes.
     */
    public static long serverTimeDiff = -1;


    /**
     * Answers false on every call; nothing is read.
     */
    public static boolean isLegacyMode() {
        return false;
    }

    /**
     * Answers true on every call.
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * Answers false whatever context is passed; the context is never read.
     */
    public static boolean isDisabledFeature(Context context) {
        return false;
    }

    /**
     * Reads the flag that setBmsLicense writes; it is false until a value has been stored.
     */
    public static boolean isBmsLicensed(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.bms.server.license", false);
    }

    /**
     * Writes through the androidx PreferenceManager with a synchronous commit and returns whether
     * the write reached storage. isPushMode reads the same key and defaults to false.
     */
    public static boolean setPushMode(Context context, Boolean switchOn) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preference_push_mode",
                switchOn).commit();
    }

    public static boolean isPushMode(Context context) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_push_mode", false);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so isBmsLicensed
     * sees the new value straight away in this process.
     */
    public static void setBmsLicense(Context c, boolean isBmsLicensed) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.bms.server.license", isBmsLicensed).apply();
        Logger2.debug("Setting BMS access to "+isBmsLicensed);
    }

    /**
     * Same pattern as the BMS setter, using the PTT key that isPttLicensed reads with a default of
     * false.
     */
    public static void setPttLicense(Context c, boolean isPttLicensed) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.ptt.server.license", isPttLicensed).apply();
        Logger2.debug("Setting PTT access to : %s", isPttLicensed);
    }

    public static boolean isPttLicensed(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.ptt.server.license", false);
    }

    /**
     * Answers true only when a Bluetooth adapter exists, is switched on, and reports its headset
     * profile as STATE_CONNECTED. A null adapter, which getDefaultAdapter returns on hardware
     * without Bluetooth, gives false, and so does a disabled one.
     */
    public static boolean isBluetoothHeadsetConnected(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // From Android 12 the permission check comes first. Any result other than 0 is taken as
        // not granted, and the method answers false without touching the adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            Logger2.error("BLUETOOTH CONNECT Permission Required.");
            return false;
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Connecting and disconnecting states are different constants, so they fall through to
            // false like a disconnected headset.
            int connectionState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks AudioManager at call time; nothing is cached between calls.
     */
    public static boolean isWiredHeadsetPlugged(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * The preference is checked first, so when headset control is switched off, the Bluetooth
     * permission and the adapter are never queried.
     */
    public static boolean isHeadsetPushControlled(Context context) {
        return isPushToTalkHeadsetControlled(context) && isBluetoothHeadsetConnected(context);
    }

    /**
     * Defaults to true, so headset control stays on until false is stored under this key.
     */
    public static boolean isPushToTalkHeadsetControlled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_push_to_talk_controlled_with_headset", true);
    }

    /**
     * Manufacturer and model are compared without regard to case, and both are logged on each call
     * before the comparison.
     */
    public static boolean isKyoceraNp501() {
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        Logger2.debug(logTag, deviceManufacturer + " / " + deviceModel);
        return deviceManufacturer.equalsIgnoreCase("KYOCERA") && deviceModel.equalsIgnoreCase("NP501KC");
    }

    /**
     * Software echo calibration and plain echo calibration are separate flags under their own
     * keys; both default to false.
     */
    public static boolean isSoftwareEchoCalibrated(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("softwareEchoCalibration", false);
    }

    public static void setSoftwareEchoCalibration(Context context, boolean softwareEchoCalibration) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("softwareEchoCalibration", softwareEchoCalibration).apply();
    }

    /**
     * Writes the key that isEchoCalibrationEnabled reads.
     */
    public static void setEchoCalibration(Context context, boolean echoCalibration) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("echoCalibration", echoCalibration).apply();
    }

    public static boolean isEchoCalibrationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("echoCalibration", false);
    }

    /**
     * Call pull stays off until setCallPull stores true.
     */
    public static boolean isCallPullEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.call.pull", false);
    }

    public static void setCallPull(Context context, boolean isCallPullEnable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.welsanor.key.call.pull", isCallPullEnable).apply();
    }

    /**
     * Returns the platform ANDROID_ID string unchanged; DeviceId hashes the same value into a
     * UUID.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The key comes from a string resource, so this getter and setAutoStart stay in step only
     * while both read that same resource.
     */
    public static boolean isAutoStartEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_autostart_key), false);
    }

    public static void setAutoStart(Context context, boolean isAutoStart) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pref_autostart_key), isAutoStart).apply();
    }

    /**
     * Records that the auto-start question was shown; wasAutoStartAsked reads the same key and
     * answers false until this runs.
     */
    public static void setAutoStartAsked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.welsanor.key.auto.start.was.asked_ver2", true).apply();
    }

    public static boolean wasAutoStartAsked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.auto.start.was.asked_ver2", false);
    }

    /**
     * Both parking spot bounds default to -1 when nothing is stored, which callers can tell apart
     * from any stored time.
     */
    public static long getParkingSpotStart(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("parkingSpotStart", -1L);
    }

    public static long getParkingSpotEnd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("parkingSpotEnd", -1L);
    }

    public static void setParkingSpotStart(Context context, long start) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("parkingSpotStart", start).apply();
    }

    public static void setParkingSpotEnd(Context context, long end) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("parkingSpotEnd", end).apply();
    }

    /**
     * The result is a boxed Boolean, but it is never null because getBoolean returns a primitive
     * with false as the default.
     */
    public static Boolean isCheckUserPresenceForCalls(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_check_user_presence_for_calls", false);
    }

    /**
     * Takes a raw UTC offset in milliseconds and returns the first zone ID the platform lists for
     * it, or null when none matches. The outcome is logged either way.
     */
    public static String getTimeZoneIdForOffset(int timeZoneDiff) {
        String timeZoneStr = null;
        // Zones are matched on raw offset alone, ignoring daylight saving; for 32,400,000 ms
        // (UTC+9), any of several IDs sharing that offset may come first.
        String[] ids = TimeZone.getAvailableIDs(timeZoneDiff);
        if (ids != null && ids.length > 0) {
            timeZoneStr = ids[0];
        }
        if (timeZoneStr == null) {
            Logger2.error("unable to set time zone, diff:%d", timeZoneDiff);
        } else {
            Logger2.info("set time zone:%s", timeZoneStr);
        }
        return timeZoneStr;
    }

    /**
     * Resolves the server zone in two steps. The stored zone ID is used if present; otherwise the
     * stored offset in seconds is turned into an ID and written back, so the next call can take
     * the first step. Returns null when neither value exists.
     */
    public static TimeZone getServerTimeZone(Context c) {
        String timeZoneStr = PreferenceManager.getDefaultSharedPreferences(c).getString("com.welsanor.key.server.timezone.str", null);
        Logger2.info("get time zone:%s", timeZoneStr);
        // get from the time zone string first
        if (timeZoneStr != null) {
            return TimeZone.getTimeZone(timeZoneStr);
        }

        // if time zone str is not set, get it from the time difference
        long timeZoneDiff = PreferenceManager.getDefaultSharedPreferences(c).getLong("com.welsanor.key.server.timezone", -1);
        // -1 is the default for a missing offset key, so it stands for an offset that was never
        // saved.
        if (timeZoneDiff == -1) {
            timeZoneStr = null;
        } else {
            // The cast binds to timeZoneDiff before the multiplication, which then runs in int
            // arithmetic: 32400 s becomes 32,400,000 ms.
            timeZoneStr = getTimeZoneIdForOffset((int) timeZoneDiff * 1000);
        }
        // Writing a null string removes the key in SharedPreferences, so an offset that matched no
        // zone is looked up again on the next call.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("com.welsanor.key.server.timezone.str", timeZoneStr).apply();

        TimeZone tz = null;
        if (timeZoneStr != null) {
            tz = TimeZone.getTimeZone(timeZoneStr);
        }
        return tz;
    }

    /**
     * Saves the time zone returned by the server as a UTC offset.
     *
     * @param timeZoneDiff, in seconds
     */
    public static void saveServerTimezone(Context c, long timeZoneDiff) {
        // Stores the numeric offset and its zone ID in one editor, then recomputes serverTimeDiff
        // so later callers see the new offset without waiting for the cache to empty.
        Logger2.verbose("setServerTimezone timezone, %d", timeZoneDiff);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putLong("com.welsanor.key.server.timezone", timeZoneDiff);
        // Same seconds-to-milliseconds conversion as in getServerTimeZone; a null ID here removes
        // the string key instead of storing it.
        editor.putString("com.welsanor.key.server.timezone.str", getTimeZoneIdForOffset((int) timeZoneDiff * 1000));
        editor.apply();
        // forceBuild must be true, because the cache may still hold a difference derived from an
        // earlier offset and would otherwise be returned unchanged.
        getServerTimeDiff(timeZoneDiff, true);
    }

    /**
     * Defaults to 0 where getServerTimeZone uses -1, so for the time-difference path an offset
     * that was never saved counts as UTC.
     */
    public static long getStoredServerTimezone(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getLong("com.welsanor.key.server.timezone", 0);
    }

    /**
     * Return the difference between the server time and the local time, in seconds.
     *
     * @param serverGMT  GMT number that is returned from the server
     * @param forceBuild recompute even if a value is already cached
     */
    public static long getServerTimeDiff(long serverGMT, boolean forceBuild) {
        // The cache is rebuilt when it is still -1 or when forced. Otherwise serverGMT is ignored
        // and the earlier result comes back.
        if (serverTimeDiff == -1 || forceBuild) {
            // getRawOffset excludes daylight saving. Example: a device at UTC+1 gives 3,600,000 /
            // 1000 = 3600 s; with serverGMT 32400 the stored difference becomes 28800 s.
            long localGMT = TimeZone.getDefault().getRawOffset() / 1000;
            serverTimeDiff = serverGMT - localGMT;
            Logger2.info("getServerTimeDiff, timeZoneGMT:%d serverTimeDiff:%d serverGMT:%d", localGMT, serverTimeDiff, serverGMT);
        }
        return serverTimeDiff;
    }

    /**
     * Does not force a rebuild, so once the cache is filled this keeps returning the cached value
     * until saveServerTimezone refreshes it.
     */
    public static long getServerTimeDiffForContext(Context c) {
        return getServerTimeDiff(getStoredServerTimezone(c), false);
    }

    /**
     * A stored flag takes precedence. Without one, support is inferred from the last login server
     * version being 5.2 or later.
     */
    public static boolean isPhonebookGroupHierarchySupported(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.support_phonebook_group_hierarchy", AppUtils.isVersionAtLeast(AppUtils.getLastLoginServerVersion(context), "5.2"));
    }

    /**
     * Same rule as the phonebook hierarchy check: the explicit flag comes first, then the 5.2
     * version test. The test is computed as the default argument on every call, even when the flag
     * exists.
     */
    public static boolean isSupportFavoriteEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.support_favorite", AppUtils.isVersionAtLeast(AppUtils.getLastLoginServerVersion(context), "5.2"));
    }

    public static void setSupportFavorite(Context c, boolean isSupportFavorite) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.support_favorite", isSupportFavorite).apply();
    }

    public static boolean isServerVersionAtLeast52(Context context) {
        return AppUtils.isVersionAtLeast(AppUtils.getLastLoginServerVersion(context), "5.2");
    }

    /**
     * Pads every dot-separated segment to ten characters, so that comparing the strings orders
     * versions by their numbers rather than character by character.
     */
    public static String normalizeVersion(String version) {
        return padSegments(version, ".", 10);
    }

    // e.g. "17.4.1", "4.19", "1.9.87", "1.10.1", "5.11"
    public static String padSegments(String version, String regex, int maxlen) {
        StringBuilder sb = new StringBuilder();
        // Pattern.split drops trailing empty strings, so "5.2." pads the same as "5.2". An empty
        // version splits into one empty segment and becomes ten spaces.
        for (String segment : Pattern.compile(regex, Pattern.LITERAL).split(version)) {
            sb.append(String.format("%" + maxlen + "s", segment));
        }
        return sb.toString();
    }

    /**
     * Compares the padded forms as strings. A space sorts below every digit, so "5.11" beats "5.2"
     * in the second field, where "1" meets a space. "5.3.3" beats "5.3" by being longer with an
     * equal prefix. An empty stored version, ten spaces, is below every version that starts with a
     * digit.
     */
    public static boolean isVersionAtLeast(String thisVersion, String atLeastVersion) {
        return AppUtils.normalizeVersion(thisVersion).compareTo(AppUtils.normalizeVersion(atLeastVersion)) >= 0;
    }

    /**
     * The 5.3 gate uses the same stored version and comparison as the 5.2 gates above.
     */
    public static boolean isLoginVersionAtLeast53(Context context) {
        return isVersionAtLeast(getLastLoginServerVersion(context), "5.3");
    }

    public static boolean isLoginVersionAtLeast533(Context context) {
        return isVersionAtLeast(getLastLoginServerVersion(context), "5.3.3");
    }

    /**
     * Runs the identical test as isLoginVersionAtLeast533, on the same stored version.
     */
    public static boolean isServerVersionAtLeast533(Context context) {
        return isVersionAtLeast(getLastLoginServerVersion(context), "5.3.3");
    }

    /**
     * Every version gate in this class reads this value. Because the getter's default is empty,
     * those gates answer false until a version has been saved.
     */
    public static void saveLastLoginServerVersion(Context c, String value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("pref_last_login_server_version", value).apply();
    }

    public static String getLastLoginServerVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_last_login_server_version", "");
    }

    /**
     * Also decides push availability in isPushServiceAvailable and the result of
     * requiresDeviceRegistration.
     */
    public static boolean isFourPointZeroServer(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.server.four_point_zero", false);
    }

    public static void setFourPointZero(Context c, boolean isFourPointZero) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.server.four_point_zero", isFourPointZero).apply();
    }

    /**
     * Server-side conference and MeetMe conference are two separate flags, each defaulting to
     * false.
     */
    public static boolean isServerConferenceEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.server.side.conference.enabled", false);
    }

    public static void setServerConferenceEnabled(Context c, boolean isServerConferenceEnabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.server.side.conference.enabled", isServerConferenceEnabled).apply();
    }

    /**
     * Voicemail, SMS and local push follow the same pattern: the setter stores the flag and logs
     * it, and the getter defaults to false.
     */
    public static boolean isVoicemailLicensed(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.voicemail.server.license", false);
    }

    public static void setVoicemailLicense(Context c, boolean isVoicemailLicensed) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.voicemail.server.license", isVoicemailLicensed).apply();
        Logger2.debug("Setting Voicemail access to " + isVoicemailLicensed);
    }

    public static boolean isMessagingEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.messaging.enabled", false);
    }

    public static void setMessagingEnabled(Context c, boolean isMessagingEnabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.messaging.enabled", isMessagingEnabled).apply();
    }

    public static boolean isLocalPushPermitted(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.localpush.server.permission", false);
    }

    public static void setLocalPushPermitted(Context c, boolean isLocalPushPermitted) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.localpush.server.permission", isLocalPushPermitted).apply();
        Logger2.debug("Setting Local Push Notification access to " + isLocalPushPermitted);
    }

    /**
     * Controls the local download log; off until a value is stored.
     */
    public static boolean isLocalDownloadLogEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.local.server.download.log", false);
    }

    public static void setLocalDownloadLog(Context c, boolean isLocalDownloadLogEnabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.local.server.download.log", isLocalDownloadLogEnabled).apply();
    }

    public static boolean isSmsLicensed(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.sms.server.license", false);
    }

    public static void setSmsLicense(Context c, boolean isSmsLicensed) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.sms.server.license", isSmsLicensed).apply();
        Logger2.debug("Setting SMS access to "+ isSmsLicensed);
    }

    public static boolean isMeetMeEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.meetme.conference.enabled", false);
    }

    public static void setMeetMeEnabled(Context c, boolean isMeetMeEnabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.meetme.conference.enabled", isMeetMeEnabled).apply();
    }

    /**
     * Two independent flags: this one says whether HTTP is used for the numbering plan, and the
     * one below whether that option is enabled. Each has its own key and setter.
     */
    public static boolean isHttpNumberingPlan(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.use.http.in.numbering.plan", false);
    }

    public static void setHttpNumberingPlan(Context c, boolean isHttpNumberingPlan) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.use.http.in.numbering.plan", isHttpNumberingPlan).apply();
    }

    public static boolean isHttpNumberingPlanEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("com.welsanor.key.use.http.in.numbering.plan.enabled", false);
    }

    public static void setHttpNumberingPlanEnabled(Context c, boolean isHttpNumberingPlanEnabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("com.welsanor.key.use.http.in.numbering.plan.enabled", isHttpNumberingPlanEnabled).apply();
    }

    /**
     * The URL is stored exactly as given; the getter returns an empty string when nothing was
     * stored.
     */
    public static void setHealthcareHomeUrl(Context c, String originalUrl) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("com.welsanor.key.healthcare.home.url", originalUrl).apply();
    }

    public static String getHealthcareHomeUrl(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("com.welsanor.key.healthcare.home.url", "");
    }

    /**
     * Defaults to true, so every read answers true until setFirstLaunch stores false.
     */
    public static boolean isFirstLaunch(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("pref_first_launch", true);
    }

    public static void setFirstLaunch(Context c, boolean isFirstLaunch) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("pref_first_launch", isFirstLaunch).apply();
    }

    /**
     * The key is the number followed by a fixed suffix, so each number keeps its own count, and a
     * number with nothing stored reads as 0.
     */
    public static int getVoicemailCount(Context c, String number) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(number + "com.welsanor.key.voicemail.count", 0);
    }

    public static void saveVoicemailCount(Context c, String number, int count) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(number + "com.welsanor.key.voicemail.count", count).apply();
    }

    /**
     * Return current presence state.
     */
    public static int getPresenceState(Context c) {
        // Keyed by the current user address, so each account keeps its own stored state. The
        // default is the numeric code of State.AVAILABLE.
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(
                Profile.getUserAddress(c) + "com.welsanor.messaging.presence.state",
                State.AVAILABLE.getState());
    }

    /**
     * Save the currently selected presence state and status.
     */
    public static void savePresenceState(Context context, int presenceState,
                                         String presenceStatus) {
        // State and status go through two editors, each applied on its own, under keys built from
        // the same user address as the getters use.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPreferences.edit().putInt(
                Profile.getUserAddress(context) + "com.welsanor.messaging.presence.state",
                presenceState).apply();
        defaultPreferences.edit().putString(
                Profile.getUserAddress(context) + "com.welsanor.messaging.presence.status",
                presenceStatus).apply();
    }

    /**
     * Return current presence status.
     */
    public static String getPresenceStatus(Context c) {
        // Returns an empty string when no status has been saved for the current user address.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(
                Profile.getUserAddress(c) + "com.welsanor.messaging.presence.status",
                "");
    }

    /**
     * Return the stored broadcast alert dialog title.
     */
    public static String getAlertDialogTitle(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(
                "preference_broadcast_alert_dialog_title",
                "");
    }

    /**
     * Return the stored broadcast alert dialog message.
     */
    public static String getAlertDialogMsg(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(
                "preference_broadcast_alert_dialog_msg",
                "");
    }

    /**
     * Return the stored broadcast alert dialog id.
     */
    public static String getAlertDialogId(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(
                "preference_broadcast_alert_dialog_id",
                "");
    }

    public static boolean hasAlertDialogId(Context c) {
        // The empty default means no broadcast alert ID is stored; any non-empty stored ID counts
        // as present.
        return AppUtils.getAlertDialogId(c).isEmpty() ? false : true;
    }

    public static void saveAlertDialogTitle(Context c, String value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("preference_broadcast_alert_dialog_title", value).apply();
    }

    public static void saveAlertDialogMsg(Context c, String value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("preference_broadcast_alert_dialog_msg", value).apply();
    }

    public static void saveAlertDialogId(Context c, String value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("preference_broadcast_alert_dialog_id", value).apply();
    }

    /**
     * Return the day of current date.
     */
    public static int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Return the month of current date.
     */
    public static int getCurrentMonth() {
        // return 1-indexed month
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /**
     * Return the current year.
     */
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Returns true if date1 is after date2.
     */
    public static boolean isBeforeDate(int y1, int M1, int d1, int y2, int M2, int d2) {
        // Months go straight into Calendar.set, so they are 0-based here (0 is January), unlike
        // the 1-based month in toDateMillis. Hours, minutes and seconds on both calendars keep the
        // current time of day.
        Calendar date1 = Calendar.getInstance();
        date1.set(y1, M1, d1);
        Calendar date2 = Calendar.getInstance();
        date2.set(y2, M2, d2);
        return date1.getTimeInMillis() > date2.getTimeInMillis();
    }

    /**
     * Return the hour of our current time.
     */
    public static int getHourOfDay() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Return the minutes of our current time.
     */
    public static int getMinuteOfHour() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    /**
     * @return True if time1Hour + time1Min is after time2Hour + time2Min.
     */
    public static boolean isTimeAfter(int time1Hour, int time1Min, int time2Hour, int time2Min) {
        // Both times become milliseconds since midnight, and equal times give false. Example: 9:30
        // against 9:15 compares 34,200,000 with 33,300,000, so the answer is true.
        final long time1 = TimeUnit.HOURS.toMillis(time1Hour) + TimeUnit.MINUTES.toMillis(time1Min);
        final long time2 = TimeUnit.HOURS.toMillis(time2Hour) + TimeUnit.MINUTES.toMillis(time2Min);
        return (time1 > time2);
    }

    public static long toDateMillis(int year, int month /*1-indexed*/, int day) {
        // The month is not zero-padded but the day is: month 3, day 5 of year Y gives "Y.3.05". MM
        // still parses a single digit, and the result is local midnight of that day in the default
        // time zone.
        String dateStr = year + "." + month + "." + AppUtils.twoDigits(day);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            Date result = format.parse(dateStr);
            return result.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day);
            return cal.getTime().getTime();
        }
    }

    /**
     * A locale-specific representation of the date, including the year.
     */
    public static String formatDate(int year, int monthOfYear, int dayOfMonth) {
        return formatDateFlexible(year, monthOfYear, dayOfMonth, true /* showYear */);
    }

    /**
     * The year-including path of formatDateFlexible ends here, using the locale's MEDIUM date
     * style.
     */
    public static String formatDateLong(long timeMillis) {
        DateFormat format = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        return format.format(timeMillis);
    }

    public static String formatDateFlexible(int year, int monthOfYear, int dayOfMonth,
                                            boolean showYear) {
        if (showYear) {
            Calendar cal = Calendar.getInstance();
            // Converts the 1-based month to Calendar's 0-based month. The time of day stays at the
            // current time, which the MEDIUM date style does not show.
            cal.set(year, monthOfYear - 1, dayOfMonth);
            return formatDateLong(cal.getTimeInMillis());
        } else {
            return formatMonthDay(monthOfYear, dayOfMonth);
        }
    }

    public static String formatMonthDay(int monthOfYear, int dayOfMonth) {
        // Example: month 3 and day 5 become "03-05", which is parsed with MM-dd and then formatted
        // with the full month name and day, such as "March 5" in English.
        String dateStr = AppUtils.twoDigits(monthOfYear) + "-" + AppUtils.twoDigits(dayOfMonth);
        try {
            SimpleDateFormat parseFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
            Date date = parseFormat.parse(dateStr);
            // Japanese and Chinese append the day character after the day number
            String suffix = (Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage()) ||
                    Locale.getDefault().getLanguage().equals(Locale.CHINA.getLanguage()))
                    ? "日" : "";
            // SimpleDateFormat reads only ASCII letters as fields, so the appended suffix
            // character is printed literally after the day number.
            SimpleDateFormat format = new SimpleDateFormat("MMMM d" + suffix, Locale.getDefault());
            return format.format(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure the caller gets the numeric "MM-dd" string instead.
            return dateStr;
        }
    }

    /**
     * Example: 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms.
     */
    public static long toDurationMillis(int hour, int min) {
        return TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(min);
    }

    public static String formatDuration(int hour, int min) {
        return formatTime(toDurationMillis(hour, min));
    }

    /**
     * Treats the input as a duration. It splits into whole hours and leftover minutes, renders
     * "HH:mm", parses that as a time of day, and formats it in the locale's SHORT time style;
     * seconds are dropped. 5,400,000 ms becomes "01:30", shown as "1:30 AM" in a 12-hour locale.
     */
    public static String formatTime(long timeMillis) {
        long hour = TimeUnit.MILLISECONDS.toHours(timeMillis);
        long min = TimeUnit.MILLISECONDS.toMinutes(timeMillis - TimeUnit.HOURS.toMillis(hour));
        String timeStr = twoDigits((int) hour) + ":" + twoDigits((int) min);
        try {
            SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date date = parseFormat.parse(timeStr);
            java.text.DateFormat format = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
            return format.format(date.getTime());
        } catch (Exception e) {
            // Any exception leaves the caller with the plain "HH:mm" string.
            return timeStr;
        }
    }

    /**
     * Same hour and minute split as formatTime, but the output goes through DateUtils with
     * FORMAT_SHOW_TIME, which follows the context's 12- or 24-hour setting rather than only the
     * locale.
     */
    public static String formatTimeLocalized(Context context, long timeMillis) {
        long hour = TimeUnit.MILLISECONDS.toHours(timeMillis);
        long min = TimeUnit.MILLISECONDS.toMinutes(timeMillis - TimeUnit.HOURS.toMillis(hour));
        String timeStr = twoDigits((int) hour) + ":" + twoDigits((int) min);
        try {
            SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date date = parseFormat.parse(timeStr);
            return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
        } catch (Exception e) {
            return timeStr;
        }
    }

    /**
     * This method and the two below format an absolute instant in the default locale and time
     * zone, whereas formatTime treats its input as a duration.
     */
    public static String formatTimeShort(long timeMillis) {
        java.text.DateFormat dateFormat = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        return dateFormat.format(timeMillis);
    }

    public static String formatDateTime(long timeMillis) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
        return dateFormat.format(timeMillis);
    }

    public static String formatDateTimeShort(long timeMillis) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
        return dateFormat.format(timeMillis);
    }

    /**
     * Pads numbers below ten with one leading zero: 7 gives "07", while 12 gives "12".
     */
    public static String twoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Returns a new Calendar in the default time zone, set to the given epoch milliseconds.
     */
    public static Calendar getCalendarFor(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return calendar;
    }

    /**
     * Accepts exactly four dot-separated decimal parts, each from 0 to 255. Null or empty input, a
     * non-numeric part, or the wrong number of parts all end in false.
     */
    public static boolean isValidIpv4(final String ip) {
        try {
            if (ip != null && !ip.isEmpty()) {
                // split drops trailing empty strings, so "10.0.0.1." still splits into four parts;
                // the endsWith check below is what rejects it.
                String[] parts = ip.split("\\.");
                if (parts.length != 4) {
                    return false;
                }
                for (String part : parts) {
                    // An empty part, as in "10..0.1", makes parseInt throw; the exception is
                    // caught and the method returns false.
                    int value = Integer.parseInt(part);
                    if (value < 0 || value > 255) {
                        return false;
                    }
                }
                return !ip.endsWith(".");
            }
        } catch (NumberFormatException e) {
        }
        return false;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Compares year and day of year in the default time zone, so two instants count as the same
     * day only by the local calendar.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Parses with US as the default region, then asks whether the result is valid for the US. A
     * parse failure is logged and gives false.
     */
    public static boolean isValidUsNumber(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber uaNumberProto = phoneUtil.parse(number, "US");
            return phoneUtil.isValidNumberForRegion(uaNumberProto, "US");
        } catch (NumberParseException e) {
            Logger2.error("Exception: %s", e.getMessage());
        }
        return false;
    }

    /**
     * First tries the input as an international number, adding "+" if it is missing. If that parse
     * is not a valid number, the raw input is parsed again with the device locale's country as
     * default region. The result is formatted as E.164; on any parse exception the input comes
     * back unchanged.
     */
    public static String toE164(String phoneNumber) {
        String prefixedNumber = !phoneNumber.startsWith("+") ? "+" + phoneNumber : phoneNumber;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumberStruct = phoneUtil.parse(prefixedNumber, null);
            // fall back to the original input in the device's region
            if (!phoneUtil.isValidNumber(phoneNumberStruct)) {
                // The result of this second parse is formatted without a further validity check.
                phoneNumberStruct = phoneUtil.parse(phoneNumber, Locale.getDefault().getCountry());
            }
            phoneNumber = phoneUtil.format(phoneNumberStruct,
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            Logger2.error("error during parsing a number");
        }
        return phoneNumber;
    }

    /**
     * Reads the input as international, adding "+" when needed, and maps its country calling code
     * to a region code. Returns null when parsing fails.
     */
    public static String getRegionForNumber(String phoneNumber) {
        if (!phoneNumber.startsWith("+")) {
            phoneNumber = "+" + phoneNumber;
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumberStruct = null;
        try {
            phoneNumberStruct = phoneUtil.parse(phoneNumber, null);
        } catch (NumberParseException e) {
            Logger2.error("error during parsing a number");
            return null;
        }
        return phoneUtil.getRegionCodeForCountryCode(phoneNumberStruct.getCountryCode());
    }

    public static boolean isPushServiceAvailable(Context context) {
        // push needs GMS or FCM support on the device, and a 4.0 server
        boolean isGmsAvailable = PlayServicesChecker.INSTANCE.isAvailable(context) || FirebaseHelper.isFcmSupported(context);
        boolean isPushSupported = isGmsAvailable && isFourPointZeroServer(context);
        return isPushSupported;
    }

    /**
     * Each check runs twice, once for the log lines and once for the result. When push service is
     * available, the local push check in the return is skipped.
     */
    public static boolean isAnyPushAvailable(Context context) {
        Logger2.debug("isFcmPushAvailable: %b", isPushServiceAvailable(context));
        Logger2.debug("isLocalPushAvailable: %b", DeviceFeatures.isLocalPushAvailable(context));
        return isPushServiceAvailable(context) || DeviceFeatures.isLocalPushAvailable(context);
    }

    public static int getNumberType(String number) {
        // The argument goes to getCountryCodeForRegion, so a region code such as "US" is expected,
        // and the result is its calling code, 1.
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(number);
    }

    /**
     * Scales by the physical horizontal dpi (xdpi) over the 160 baseline, then rounds. Example:
     * xdpi 320 with 10 dp gives 20 px; xdpi 441 gives 27.56, rounded to 28.
     */
    public static int dpToPx(Context context, int dp) {
        float pixelDensity = context.getResources().getDisplayMetrics().xdpi;
        final float scale = pixelDensity / DisplayMetrics.DENSITY_DEFAULT;
        float pixels = dp * scale;
        return Math.round(pixels);
    }

    /**
     * The order is stored as a string and parsed back. A null context gives 0, the same as the
     * stored default, and a stored value that is not a decimal number makes parseInt throw.
     */
    public static int getContactsOrderBy(Context c) {
        if (c != null) {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(c).getString("pref_contacts_order_by", "0"));
        }
        return 0;
    }

    /**
     * Stores the int as its decimal string so that getContactsOrderBy can parse it back.
     */
    public static void setContactsOrderBy(Context c, int contactsSortType) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        e.putString("pref_contacts_order_by", contactsSortType + "");
        e.apply();
    }

    /**
     * True when at least one activity resolves the intent; MATCH_DEFAULT_ONLY limits the query to
     * activities that declare the default category.
     */
    public static boolean canHandleIntent(Context c, Intent intent) {
        PackageManager pm = c.getPackageManager();
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * setStatusBarColor takes effect only while the window draws system bar backgrounds and the
     * status bar is not translucent, so both flags change first. resourceId is a color resource,
     * resolved through the activity's resources.
     */
    public static void setStatusBarColor(Activity activity, int resourceId) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(activity.getResources().getColor(resourceId));
    }

    /**
     * True on the given API level and every later one.
     */
    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /**
     * Prefixes the number with "sms_" to form the SMS key.
     */
    public static String toSmsKey(String phone) {
        // A null phone gives an empty string rather than "sms_null".
        if (phone == null) {
            return "";
        }
        return "sms_" + phone;
    }

    /**
     * Removes the "sms_" prefix from an SMS key.
     */
    public static String removeSmsPrefix(String smsKey) {
        if (smsKey == null) {
            return "";
        }
        // replace removes every occurrence, not only a leading one, so "sms_12sms_3" becomes
        // "123".
        return smsKey.replace("sms_", "");
    }

    /**
     * Compute the MD5 hex digest of the message.
     */
    public static String md5Hex(String message) {
        // getInstance throws only when the algorithm is missing, and in that case null is
        // returned.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on that charset.
            byte[] hash = md.digest(message.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // & binds tighter than |, so the byte is masked to 0–255 and then ORed with 0x100
                // to force three hex digits; substring keeps the last two, which preserves a
                // leading zero. Byte 0x0A gives 0x10A, "10a", then "0a"; a negative byte such as
                // 0xF0 gives "f0". An MD5 digest is 16 bytes, so the result has 32 characters.
                hexString.append(Integer.toHexString(0xFF & hash[i] | 0x100).substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Decodes percent escapes while keeping literal "+" and stray "%". Example: "a+b%zz%41"
     * becomes "a%2Bb%25zz%41" and then decodes to "a+b%zzA".
     */
    public static String decodeUrl(String url) {
        try {
            final String ILLEGAL_ESCAPE_CHARACTER_REGEX_TEMPLATE = "%(?![0-9a-fA-F]{2})"; // % followed by non-hex-digit, or at end of string
            final String ILLEGAL_PERCENT_CODE = "%25";

            // A "%" not followed by two hex digits would make URLDecoder throw, so it is rewritten
            // as %25, the escape for "%" itself.
            url = url.replaceAll(ILLEGAL_ESCAPE_CHARACTER_REGEX_TEMPLATE, ILLEGAL_PERCENT_CODE);
            // URLDecoder turns "+" into a space; escaping it first keeps the plus sign through
            // decoding.
            url = url.replaceAll("\\+", "%2B");
            url = URLDecoder.decode(url, "utf-8");
        } catch (Exception e) {
            // If a step throws, the string as rewritten so far is returned. A null url makes
            // replaceAll throw, and null comes back.
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Copies each map entry as a String extra; a null map sends the action with no extras.
     * LocalBroadcastManager delivers only to receivers registered in this process.
     */
    public static void sendLocalBroadcast(Context context, String action, Map<String, String> extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            for (String key : extras.keySet()) {
                intent.putExtra(key, extras.get(key));
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Joins the package name and the device UUID with ";".
     */
    public static String getPackageDeviceId(Context context) {
        return context.getPackageName() + ";" + DeviceId.getDeviceId2(context);
    }

    /**
     * General device ID generation method.
     */
    public static class DeviceId {
        /**
         * Process-wide cache of the device UUID. It is volatile so that the unsynchronized null
         * check in getDeviceId2 sees a value published under the lock.
         */
        public static volatile UUID deviceUuid;

        /**
         * Device ID derived from ANDROID_ID, or the telephony device ID when ANDROID_ID is the
         * known shared value, cached in SharedPreferences.
         */
        public static String getDeviceId2(Context context) {
            // The lock is taken only while the cache is empty. Inside it the stored ID is read
            // again, so a thread that waited picks up the UUID the first thread committed instead
            // of deriving its own.
            if (deviceUuid == null) {
                synchronized (DeviceId.class) {
                    final SharedPreferences prefs = context.getSharedPreferences("device_id.xml",
                            Context.MODE_PRIVATE);
                    final String id = prefs.getString("device_id", null);
                    // A stored ID takes precedence, so the UUID stays the same across restarts
                    // even if the sources below change.
                    if (id != null) {
                        // use the cached value
                        deviceUuid = UUID.fromString(id);
                    } else {
                        final String androidId = Settings.Secure.getString(
                                context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            if (!"9774d56d682e549c".equals(androidId)) {
                                // nameUUIDFromBytes is deterministic, so the same ANDROID_ID
                                // always maps to the same UUID.
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                TelephonyManager tm = (TelephonyManager) context.
                                        getSystemService(Context.TELEPHONY_SERVICE);
                                // A null telephony ID falls back to a random UUID, which stays
                                // stable only because it is persisted below.
                                final String deviceId = tm.getDeviceId();
                                deviceUuid = deviceId != null ?
                                        UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) :
                                        UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        // commit writes synchronously, so the value is stored before the lock is
                        // released and any waiting thread finds it.
                        prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                    }
                }
            }
            return String.valueOf(deviceUuid);
        }
    }

    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    /** The app's version name, e.g. "4.4.1"; a failed lookup is rethrown like getVersionCode does. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * A missing package is rethrown as RuntimeException, as in getVersionName; versionCode is the
     * int field of PackageInfo.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Formats for the default locale's country, then strips dashes and spaces, leaving digits and
     * any other symbols. A null format result returns the input. Example: "(415) 555-0100" becomes
     * "(415)5550100".
     */
    public static String formatNumber(String number) {
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted.replaceAll("-", " ").replace(" ", "") : number;
    }

    /**
     * mutate gives this drawable its own state, so the filter does not spread to other drawables
     * loaded from the same resource. MULTIPLY multiplies each pixel by the color, and the same
     * instance is returned.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        drawable.mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        return drawable;
    }

    /**
     * API 23 and later get the alert ThemeOverlay; earlier levels get the full material alert
     * dialog theme.
     */
    public static androidx.appcompat.app.AlertDialog.Builder createAlertDialogBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new androidx.appcompat.app.AlertDialog.Builder(context, android.R.style.ThemeOverlay_Material_Dialog_Alert);
        }
        return new androidx.appcompat.app.AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
    }

    /**
     * Concatenate the stack trace elements into a single string.
     */
    public static String stackTraceToString(StackTraceElement[] stackTraceElements) {
        // Elements are joined with no separator, and null or empty input gives an empty string.
        StringBuilder traceBuilder = new StringBuilder();
        if (stackTraceElements != null && stackTraceElements.length > 0) {
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                traceBuilder.append(stackTraceElement.toString());
            }
        }
        return traceBuilder.toString();
    }

    /**
     * Returns a new LinkedHashMap that iterates in ascending order of value. Collections.sort is
     * stable, so equal values keep the order of the input map's entry set, and the input map
     * itself is not modified.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V>
    sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list =
                new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Returns true if the process lifecycle is in the {@link Lifecycle.State#CREATED} state.
     */
    public static boolean isActivityCreated() {
        // Uses an exact match, so STARTED or RESUMED give false; the answer is true only while the
        // process lifecycle sits at CREATED.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() ==
                Lifecycle.State.CREATED;
    }

    /**
     * Returns true if the process lifecycle is at least {@link Lifecycle.State#STARTED}.
     */
    public static boolean isAppInForeground() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide against, so the call does
        // nothing.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            //Hide the keyboard
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Below API 23 this answers false without querying anything. Otherwise deep idle is checked
     * first, and the reflective light-idle check runs only when deep idle is false.
     */
    public static boolean isDeviceIdle(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                ((pm != null && pm.isDeviceIdleMode()) || AppUtils.isDeviceLightIdle(c));
    }

    /**
     * Use reflection to check the light device idle mode.
     *
     * @return True if device in the light idle mode.
     */
    public static boolean isDeviceLightIdle(Context c) {
        boolean data = false;
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            try {
                // The hidden method's name depends on the API level: isDeviceLightIdleMode from
                // API 33, isLightDeviceIdleMode before that.
                Method method = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                        pm.getClass().getDeclaredMethod("isDeviceLightIdleMode") :
                        pm.getClass().getDeclaredMethod("isLightDeviceIdleMode");
                // The reflective result is unboxed. Any of the three caught failures leaves data
                // at false, and the failure is logged with its exception.
                data = (Boolean) method.invoke(pm);
                Logger2.info("isDeviceLightIdleMode %s", data);
            } catch (IllegalAccessException e) {
                Logger2.exception(e, "Reflection failed for isLightDeviceIdleMode: %s", e.toString());
            } catch (InvocationTargetException e) {
                Logger2.exception(e, "Reflection failed for isLightDeviceIdleMode: %s", e.toString());
            } catch (NoSuchMethodException e) {
                Logger2.exception(e, "Reflection failed for isLightDeviceIdleMode: %s", e.toString());
            }
        }
        return data;
    }

    /**
     * Add the mutable bit flag for PendingIntents on Android 12 and up.
     */
    public static int withMutableFlag(int flags) {
        // Example: on API 31 and later, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
        // FLAG_MUTABLE; older levels get the flags back unchanged.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }

    public static boolean isDeviceXiaomi() {
        // Matches the manufacturer name without regard to case.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Migrate the downloaded files from,
     * /sdcard/frSIP Acute
     * TO
     * /sdcard/<app name>
     */
    public static void migrateFrsipAcuteFolder(Context context) {
        // Runs only when DeviceFeatures.isAcute holds; the preference flag read below makes a
        // successful move happen only once.
        if (!DeviceFeatures.isAcute()) {
            return;
        }
        Logger2.debug("trying to migrate frsip acute folder if it exists");
        Log.d("fearless", "trying to migrate frsip acute folder if it exists");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean folderMigrated = prefs.getBoolean("com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_ACUTE_FOLDER", false);
        File oldDirectory = new File(Environment.getExternalStorageDirectory() +
                "/frSIP Acute");
        // Does nothing when the move already succeeded or when the old folder does not exist.
        if (!folderMigrated && oldDirectory.exists()) {
            File newDirectory = new File(Environment.getExternalStorageDirectory() +
                    "/" + AppUtils.getAppName(context));
            if (newDirectory.exists()) {
                Logger2.debug("Contoso Acute already exists. will try to delete first so renaming will be successful.");
                Log.d("fearless", "Contoso Acute already exists. will try to delete first so renaming will be successful.");
                // File.delete removes a directory only when it is empty, so a populated target
                // stays in place and the rename that follows then fails.
                boolean isNewDirectoryDeleteSuccessful = newDirectory.delete();

                if (isNewDirectoryDeleteSuccessful) {
                    Logger2.debug("Contoso Acute deleted.");
                    Log.d("fearlees", "Contoso Acute deleted.");
                } else {
                    Logger2.debug("Failed to delete new folder.. rename might fail...");
                    Log.e("fearless", "Failed to delete new folder.. rename might fail...");
                }
            }
            // The done-flag is set only when renameTo succeeds, so a failed attempt is tried again
            // on the next call.
            boolean isRenameSuccessful = oldDirectory.renameTo(newDirectory);
            if (isRenameSuccessful) {
                Logger2.debug("Successful in renaming directory");
                Log.d("fearless", "Successful in renaming directory");
                prefs.edit()
                        .putBoolean("com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_ACUTE_FOLDER", true)
                        .apply();
            } else {
                Logger2.error("oldDirectory cannot be named to Contoso Acute");
                Log.e("fearless", "oldDirectory cannot be named to Contoso Acute");
            }
        }
    }

    /**
     * Migrate the downloaded files from,
     * /sdcard/frSIP Mobile
     * TO
     * /sdcard/<app name>
     */
    public static void migrateFrsipMobileFolder(Context context) {
        // Same steps as migrateFrsipAcuteFolder, for mobile builds, with its own old folder name
        // and its own done-flag.
        if (!DeviceFeatures.isMobile(context)) {
            return;
        }
        Logger2.debug("trying to migrate frsip mobile folder if it exists");
        Log.d("fearless", "trying to migrate frsip mobile folder if it exists");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean folderMigrated = prefs.getBoolean("com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_MOBILE_FOLDER", false);
        File oldDirectory = new File(Environment.getExternalStorageDirectory() +
                "/frSIP Mobile");
        if (!folderMigrated && oldDirectory.exists()) {
            File newDirectory = new File(Environment.getExternalStorageDirectory() +
                    "/" + getAppName(context));
            if (newDirectory.exists()) {
                Logger2.debug("Contoso Mobile already exists. will try to delete first so renaming will be successful.");
                Log.d("fearless", "Contoso Mobile already exists. will try to delete first so renaming will be successful.");
                boolean isNewDirectoryDeleteSuccessful = newDirectory.delete();

                if (isNewDirectoryDeleteSuccessful) {
                    Logger2.debug("Contoso Mobile deleted.");
                    Log.d("fearlees", "Contoso Mobile deleted.");
                } else {
                    Logger2.debug("Failed to delete new folder.. rename might fail...");
                    Log.e("fearless", "Failed to delete new folder.. rename might fail...");
                }
            }
            // As in the Acute migration, an unsuccessful rename leaves the flag unset so the move
            // is retried later.
            boolean isRenameSuccessful = oldDirectory.renameTo(newDirectory);
            if (isRenameSuccessful) {
                Logger2.debug("Successful in renaming directory");
                Log.d("fearless", "Successful in renaming directory");
                prefs.edit()
                        .putBoolean("com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_MOBILE_FOLDER", true)
                        .apply();
            } else {
                Logger2.error("oldDirectory cannot be named to Contoso Mobile");
                Log.e("fearless", "oldDirectory cannot be named to Contoso Mobile");
            }
        }
    }

    /**
     * The change-password, call parking and message archive flags all default to false; the
     * archive flag has only a setter in this class.
     */
    public static void setChangePasswordActive(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ActiveChangePassword", value).apply();
    }

    public static boolean isChangePasswordActive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ActiveChangePassword", false);
    }

    public static boolean isCallParkingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CallParking", false);
    }

    public static void setCallParking(Context c, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("CallParking", value).apply();
        Logger2.debug("CALL PARKING setting to : %s", value);
    }

    public static void setMessageArchive(Context c, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("MsgArchive", value).apply();
        Logger2.debug("Message Archive setting to : %s", value);
    }

    /**
     * Stored as JSON text in a separate preference file rather than the default one;
     * loadMessagePermission reads the same file and key.
     */
    public static void savePermissionInfo(Context context, MessagePermission messagePermission) {
        SharedPreferences prefs = context.getSharedPreferences("com.welsanor.messaging.model.MessageInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_PERMISSION", messagePermission.toJson().toString());
        editor.apply();
    }

    public static MessagePermission loadMessagePermission(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welsanor.messaging.model.MessageInfo", Context.MODE_PRIVATE);
        // The empty default is not valid JSON, so when nothing is stored the JSONObject
        // constructor throws and the fallback below is returned.
        String messagePermissionJson = prefs.getString("com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_PERMISSION", "");
        MessagePermission messagePermission = null;
        try {
            messagePermission = MessagePermission.fromJson(new JSONObject(messagePermissionJson));
        } catch (JSONException e) {
            Logger2.debug("Permission feature is not yet available for frSIP apps.");
            // no stored permissions: every permission takes the same default
            return new MessagePermission(
                    !DeviceFeatures.isRestrictedBuild(),
                    !DeviceFeatures.isRestrictedBuild(),
                    !DeviceFeatures.isRestrictedBuild(),
                    !DeviceFeatures.isRestrictedBuild(),
                    !DeviceFeatures.isRestrictedBuild(),
                    !DeviceFeatures.isRestrictedBuild(),
                    !DeviceFeatures.isRestrictedBuild(),
                    !DeviceFeatures.isRestrictedBuild(),
                    !DeviceFeatures.isRestrictedBuild()
            );
        }
        return messagePermission;
    }

    /**
     * Example: five items with chunkSize 2 give index ranges [0,2), [2,4) and [4,5). Each chunk is
     * copied into its own ArrayList, so later changes to the source list do not reach it.
     * chunkSize is expected to be positive.
     */
    public static <T> List<List<T>> partition(List<T> list, int chunkSize) {
        List<List<T>> chunks = new ArrayList<>();
        int totalSize = list.size();
        for (int i = 0; i < totalSize; i += chunkSize) {
            chunks.add(new ArrayList<>(list.subList(i, Math.min(totalSize, i + chunkSize))));
        }
        return chunks;
    }

    /**
     * Signed in means the server's app token is stored (the login stores it, sign-out clears it).
     */
    public static boolean isLoggedIn(Context context) {
        String token = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("com.welsanor.messaging.messaging.pref.token", "");
        return token != null && !token.isEmpty();
    }

    /** The signed-in account as shown to the user: the full name, else the user name. */
    public static String getAccountName(Context context) {
        String fullName = Profile.getFullName(context);
        return fullName != null && !fullName.isEmpty() ? fullName : Profile.getUsername(context);
    }

    /**
     * Add the immutable bit flag for PendingIntents on Android 6 and up.
     */
    public static int withImmutableFlag(int flags) {
        // Example: on API 23 and later, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
        // FLAG_IMMUTABLE; older levels keep the flags as passed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    /** Push notifications are on for this build and the user's push mode is on. */
    public static boolean isPushNotificationEnabled(Context context) {
        return DeviceFeatures.isNotificationEnabled(context) && isPushMode(context);
    }

    /** Servers from 4.0 register the device for push and report the result. */
    public static boolean requiresDeviceRegistration(Context context) {
        return isFourPointZeroServer(context);
    }

    /** A build that is not restricted offers the full set of dialer actions. */
    public static boolean isFullVersion(Context context) {
        return !DeviceFeatures.isRestrictedBuild(context);
    }

    /** The dialer's extra actions belong to builds with the phone dialer. */
    public static boolean hasDialerExtensions() {
        return DeviceFeatures.isPhoneCallingEnabled(null);
    }

    /** A domain given as a plain IPv4 address is a host on the local network. */
    public static boolean isLocalDomain(String domain) {
        return domain != null && isValidIpv4(domain);
    }

    /** The local video preview can be drawn on a TextureView (hardware-accelerated, API 21+). */
    public static boolean isCaptureTextureSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
