package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.welsanor.frsiplibrary.R;

/**
 * Asks for runtime permissions by the app's permission codes (see {@link PermissionChecker}).
 * {@link PermissionsFragment} is the implementation that talks to Android. The static helpers
 * decide whether mobile data may be used, from the data-usage preferences of the settings screen.
 */
public interface PermissionRequester {

    void requestPermission(int permissionResultCode, Callback callback);

    /** Told once whether the requested permissions were granted. */
    interface Callback {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    /** A {@link Callback} that is also told when the user chose "don't ask again". */
    interface PermissionResponseRational extends Callback {
        void onPermissionPermanentlyDenied();
    }

    /** Same as {@link Callback}, for callers of {@link PermissionsFragment} from the call screen. */
    interface PermissionResultCallback extends Callback {
        /** The request ended without an answer (the permission dialog was dismissed). */
        void onPermissionDismissed();
    }

    /** Told when the use of mobile data was allowed. */
    interface PermissionCallback {
        void onPermissionGranted();
    }

    /**
     * Lets the action go ahead on Wi-Fi, or on mobile data / roaming when its preference allows it.
     * Otherwise asks the user; a yes is stored in that preference and lets the action go ahead.
     */
    static void requestPermission(final Activity activity, int roamingTitleRes, int dataTitleRes,
                                  int roamingPrefRes, int mobilePrefRes, final PermissionCallback callback) {
        NetworkInfo info = activeNetwork(activity);
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            callback.onPermissionGranted();
            return;
        }
        final boolean roaming = info.isRoaming();
        final String prefKey = activity.getString(roaming ? roamingPrefRes : mobilePrefRes);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(prefKey, false)) {
            callback.onPermissionGranted();
            return;
        }
        AppUtils.createAlertDialogBuilder(activity)
                .setMessage(roaming ? roamingTitleRes : dataTitleRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    prefs.edit().putBoolean(prefKey, true).apply();
                    callback.onPermissionGranted();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Connected to Wi-Fi (or another non-mobile network). */
    static boolean isWifiDownloadAllowed(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() != ConnectivityManager.TYPE_MOBILE;
    }

    /** On mobile data, and the attachments preference for mobile data (or roaming) allows it. */
    static boolean isMobileDownloadAllowed(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        int prefRes = info.isRoaming() ? R.string.pref_roaming_data_for_attachments
                : R.string.pref_mobile_data_for_attachments;
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(prefRes), false);
    }

    static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() ? info : null;
    }
}
