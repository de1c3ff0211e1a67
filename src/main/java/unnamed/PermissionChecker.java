package unnamed;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

/**
 * The app's permission codes and the Android permissions behind each, and checks that ask Android
 * whether they are granted.
 * <ul>
 * <li>0 photos and files to send (camera, storage), 1 picture for an avatar or group (camera,
 * storage), 2 video capture (camera, microphone)</li>
 * <li>3 microphone, 4 camera for video calls, 5 contacts, 7 storage, 9 camera for QR codes,
 * 10 location, 12 phone state, 13 notifications, 14 Bluetooth headsets</li>
 * <li>6 drawing over other apps, 8 Do Not Disturb access and 11 autostart are settings screens,
 * not runtime permissions.</li>
 * </ul>
 * It also holds the messaging switches that depend on the server's version.
 */
public final class PermissionChecker {

    private PermissionChecker() {
    }

    /**
     * Storage permissions as the camera screen (CameraActivity) asks for them: read and write
     * below Android 8, read only up to Android 10, none from Android 11.
     */
    private static String[] storage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new String[0];
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private static String[] join(String[] a, String... b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The Android permissions behind a permission code; empty for settings-screen codes. */
    public static String[] getPermissions(int code) {
        switch (code) {
            case 0:
            case 1:
                return join(storage(), Manifest.permission.CAMERA);
            case 2:
                return join(storage(), Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            case 3:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case 4:
            case 9:
                return new String[]{Manifest.permission.CAMERA};
            case 5:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case 7:
                return storage();
            case 10:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case 12:
                return new String[]{Manifest.permission.READ_PHONE_STATE};
            case 13:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0];
            case 14:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? new String[]{Manifest.permission.BLUETOOTH_CONNECT} : new String[0];
            default:
                return new String[0];
        }
    }

    /** A name for the feature a code stands for, shown when its permission is denied. */
    public static String getFeatureName(int code) {
        switch (code) {
            case 0:
            case 1:
            case 7:
                return "Storage";
            case 2:
                return "Video";
            case 3:
                return "Microphone";
            case 4:
            case 9:
                return "Camera";
            case 5:
                return "Contacts";
            case 6:
                return "Display over other apps";
            case 8:
                return "Do Not Disturb";
            case 10:
                return "Location";
            case 11:
                return "Autostart";
            case 12:
                return "Phone";
            case 13:
                return "Notifications";
            case 14:
                return "Bluetooth";
            default:
                return "Permission " + code;
        }
    }

    /** The Android permissions of a code, for the log. */
    public static String getPermissionName(int code) {
        return Arrays.toString(getPermissions(code));
    }

    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean areAllGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Whether every permission behind the code is granted (settings-screen codes ask Android too). */
    public static boolean hasPermission(Context context, int code) {
        switch (code) {
            case 6:
                return hasOverlayPermission(context);
            case 8:
                return hasNotificationPolicyAccess(context);
            default:
                return hasPermissions(context, getPermissions(code));
        }
    }

    /**
     * What the alarm screen (AlarmDummyActivity) needs to come up over other apps and the lock
     * screen: drawing over other apps, the permission it asks for (code 6) when this is false.
     */
    public static boolean hasRequiredPermissions(Context context) {
        return hasPermission(context, 6);
    }

    public static boolean needsOverlayPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean needsDndAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasOverlayPermission(Context context) {
        return !needsOverlayPermission() || Settings.canDrawOverlays(context);
    }

    public static boolean hasNotificationPolicyAccess(Context context) {
        if (!needsDndAccess()) {
            return true;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.isNotificationPolicyAccessGranted();
    }

    /** The vendor's autostart settings screen, or null when the device has none. */
    public static Intent getAutostartSettingsIntent(Context context) {
        ComponentName[] screens = {
                new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"),
        };
        for (ComponentName screen : screens) {
            Intent intent = new Intent().setComponent(screen);
            if (AppUtils.canHandleIntent(context, intent)) {
                return intent;
            }
        }
        return null;
    }

    // ----- messaging switches by server version -----

    /** Servers from 5.2 serve the second messaging API. */
    public static boolean useV2Api(Context context) {
        return AppUtils.isServerVersionAtLeast52(context);
    }

    /** Servers from 5.3 keep read receipts. */
    public static boolean isReceiptEnabled(Context context) {
        return AppUtils.isLoginVersionAtLeast53(context);
    }

    /** Servers from 5.3.3 report the new message status. */
    public static boolean isNewMessageStatusSupported(Context context) {
        return AppUtils.isServerVersionAtLeast533(context);
    }
}
