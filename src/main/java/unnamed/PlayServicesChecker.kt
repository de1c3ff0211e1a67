package unnamed

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Chooses how push reaches the app. With Google Play services on the device, push comes through
 * Firebase; without them, the application's background push service (given to [initialize]) is
 * the one that receives it, so that service's component is enabled only while push is wanted and
 * Play services are missing.
 *
 * Push is wanted while signed in: the application turns this on at start when it has credentials
 * and FCM is on, and off at sign-out ([setEnabled]); a login re-checks ([checkAvailability]).
 */
object PlayServicesChecker {

    private const val RESOLUTION_REQUEST = 9000

    private var appContext: Context? = null
    private var backgroundServiceClass: Class<out Service>? = null
    private var enabled = false

    @JvmStatic
    fun initialize(context: Context, serviceClass: Class<out Service>?) {
        appContext = context.applicationContext ?: context
        backgroundServiceClass = serviceClass
    }

    /** Whether Google Play services are installed and usable on this device. */
    @JvmStatic
    fun isAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    @JvmStatic
    fun setEnabled(context: Context, enabled: Boolean) {
        if (appContext == null) {
            appContext = context.applicationContext ?: context
        }
        this.enabled = enabled
        checkAvailability()
    }

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        checkAvailability()
    }

    /** Enables the background push service when push is wanted and Play services are missing. */
    @JvmStatic
    fun checkAvailability() {
        val context = appContext ?: return
        val serviceClass = backgroundServiceClass ?: return
        val useBackgroundService = enabled && !isAvailable(context)
        Logger2.debug("Play services check: push enabled %b, background push service %b", enabled, useBackgroundService)
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, serviceClass),
            if (useBackgroundService) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * On an activity's start while push is wanted: when Play services are missing or outdated and
     * the user can fix that, shows Google's dialog that leads to the fix.
     */
    @JvmStatic
    fun checkPlayServices(activity: Activity) {
        if (!enabled) {
            return
        }
        val api = GoogleApiAvailability.getInstance()
        val resultCode = api.isGooglePlayServicesAvailable(activity)
        if (resultCode != ConnectionResult.SUCCESS && api.isUserResolvableError(resultCode)) {
            api.getErrorDialog(activity, resultCode, RESOLUTION_REQUEST)?.show()
        }
    }
}
