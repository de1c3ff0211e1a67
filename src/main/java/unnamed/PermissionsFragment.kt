/*
 * A retained, headless fragment that runs permission requests for features named by integer codes
 * and reports each outcome to one stored callback. requestPermission routes by code: ordinary
 * runtime permissions go through requestPermissions and come back in onRequestPermissionsResult,
 * codes 6 and 8 send the user to a settings screen whose outcome is read in onActivityResult, and
 * code 11 may show an autostart dialog. onPermissionResult handles most outcomes: it shows a
 * denial toast, chooses granted, denied or permanently denied, then clears the callback. Only one
 * request is tracked at a time, since each new request overwrites the stored callback.
 */
package unnamed

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.welsanor.frsiplibrary.R

/**
 * A single headless Fragment that is utilized to handle out requests to requester permission.
 *
 */
class PermissionsFragment : Fragment(), PermissionRequester {

    /**
     * Set in onAttach; null until the fragment is attached.
     */
    var attachedContext: Context? = null
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    val OVERLAY_REQUEST_CODE: Int = 5469    // Random ID for request system alert permission
    val POLICY_REQUEST_CODE: Int = 5470 //Random ID for notification policy access
    /**
     * Set at the start of each request and cleared by onPermissionResult once reported.
     */
    var callback: PermissionRequester.Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the same instance across configuration changes, so the callback survives while a
        // system permission dialog is showing.
        retainInstance = true
    }

    override fun requestPermission(permissionResultCode: Int, callback: PermissionRequester.Callback?) {
        // Without runtime permissions everything counts as granted; the callback is stored first
        // because onPermissionResult reads it from the field.
        if (!PermissionChecker.isRuntimePermissionSupported()) {
            //If callback is not triggered when user denied permission.
            this.callback = callback
            onPermissionResult(true, permissionResultCode)
            return
        }

        this.callback = callback

        val permissions = PermissionChecker.getPermissions(permissionResultCode)

        if (permissionResultCode == 6) {
            //request for system alert window
            if (PermissionChecker.hasOverlayPermission(context)) {
                onPermissionResult(true, permissionResultCode)
            } else {
                showOverlayPermissionDialog()
            }
        } else if (permissionResultCode == 8) {
            //request for do not disturb
            if (PermissionChecker.hasNotificationPolicyAccess(context)) {
                onPermissionResult(true, permissionResultCode)
            } else {
                showDoNotDisturbDialog()
            }
        } else if (permissionResultCode == 11) {
            //request for permission to autostart
            //show custom dialog for server versions below 5.2
            if (AppUtils.isAutoStartEnabled(requireActivity()) && !AppUtils.isVersionAtLeast(AppUtils.getLastLoginServerVersion(requireActivity()), "5.2")) {
                // Having asked before, or finding no autostart settings screen for this device,
                // counts as granted without showing anything.
                if (AppUtils.wasAutoStartAsked(context)) {
                    onPermissionResult(true, permissionResultCode)
                }
                //no settings were found for this device.
                else if (PermissionChecker.getAutostartSettingsIntent(context) == null) {
                    onPermissionResult(true, permissionResultCode)
                }
                else {
                    showAutostartDialog()
                }
            }
            else {
                if (PermissionChecker.hasPermissions(attachedContext, permissions)) {
                    onPermissionResult(true, permissionResultCode)
                } else {
                    requestPermissions(permissions, permissionResultCode)
                }
            }
        } else {
            //normal android runtime permissions
            if (PermissionChecker.hasPermissions(attachedContext, permissions)) {
                //already granted
                onPermissionResult(true, permissionResultCode)
            } else {
                // No permission found. Request permission
                requestPermissions(permissions, permissionResultCode)
            }
        }
    }

    /**
     * Collects the union of permissions for several feature codes into one set, so duplicates are
     * requested once; the !! throws if a code maps to no permission array.
     */
    fun requestFeaturePermissions(requestedFeatures: Array<Int>, callback: PermissionRequester.Callback?) {
        //check all the permissions that are required for the requested features
        //and request for them all at once
        var permissions: MutableSet<String> = HashSet()
        for (requestCode in requestedFeatures) {
            PermissionChecker.getPermissions(requestCode)!!.forEach {
                permissions.add(it)
            }
        }

        val permissionArr = permissions.toTypedArray()

        // With no permissions to ask for, the method returns without calling the callback at all.
        if (permissionArr.isEmpty()) {
            return
        }

        //use the first requested feature as a requestCode
        val requestCode = requestedFeatures[0]

        if (!PermissionChecker.isRuntimePermissionSupported()) {
            //If callback is not triggered when user denied permission.
            this.callback = callback
            onPermissionResult(true, requestCode)
            return
        }

        this.callback = callback

        if (PermissionChecker.hasPermissions(attachedContext, permissionArr)) {
            //already granted
            onPermissionResult(true, requestCode)
        } else {
            // No permission found. Request permission
            requestPermissions(permissionArr, requestCode)
        }
    }

    /**
     * Handles the result of runtime permission requests.
     *
     * @param requestCode the permission code
     * @param grantResults what the user have picked
     * @param permissions permissions requested
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (isRuntimePermissionCode(requestCode)) {
            // Folder migration runs for these codes whether or not the permissions were granted.
            if (requestCode == 0 ||
                requestCode == 1 ||
                requestCode == 2 ||
                requestCode == 3 ||
                requestCode == 7) {
                //migrate sdcard folder access
                AppUtils.migrateFrsipMobileFolder(attachedContext)
                AppUtils.migrateFrsipAcuteFolder(attachedContext)
            }
            // Only a fully granted request counts as granted; one denial makes the whole request
            // denied.
            val granted = PermissionChecker.areAllGranted(grantResults)
            onPermissionResult(granted, requestCode)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Checks if the permission is identified as a runtime permission.
     *
     * @param requestCode The requestCode of the permission to be checked.
     * @return True if found, otherwise false.
     */
    fun isRuntimePermissionCode(requestCode: Int): Boolean {
        // Codes 6 and 8 are not listed because their outcomes arrive through onActivityResult;
        // unlisted codes are handed to the superclass.
        return requestCode == 0 ||
                requestCode == 1 ||
                requestCode == 2 ||
                requestCode == 3 ||
                requestCode == 4 ||
                requestCode == 5 ||
                requestCode == 7 ||
                requestCode == 9 ||
                requestCode == 10 ||
                requestCode == 12 ||
                requestCode == 13 ||
                requestCode == 14
    }

    /**
     * Handles on permission response.
     *
     * @param granted Whether the permission is granted or not
     * @param permissionResultCode the requested permission result code
     */
    fun onPermissionResult(granted: Boolean, permissionResultCode: Int) {
        // Becomes true if any of the code's permissions should show a rationale; the platform
        // returns false both before the first ask and after the user chose not to be asked again.
        var showRational = false
        if (!granted) {
            val permissions = PermissionChecker.getPermissions(permissionResultCode)
            for (permission in permissions) {
                showRational = showRational or ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)
            }

            Logger2.debug("${PermissionChecker.getPermissionName(permissionResultCode)} permission denied. Show rational is $showRational")

            // Permission denied. Tell the user about the missing permission
            val featureName = PermissionChecker.getFeatureName(permissionResultCode)
            // Code 5 is denied silently; other codes get a toast, and when no rationale applies it
            // also points the user to settings.
            if (permissionResultCode != 5) {
                Toast.makeText(requireContext(), if (showRational) {
                    String.format(getString(R.string.app_dont_have_permission), featureName)
                }
                else {
                    String.format(getString(R.string.app_dont_have_permission_go_to_setting), featureName)
                }, Toast.LENGTH_LONG).show()
            }
        }

        val callback = this.callback
        if (callback == null) {
            Logger2.error("Permission callback is null.")
        }
        else {
            if (granted) {
                Logger2.debug("${PermissionChecker.getPermissionName(permissionResultCode)} permission granted")
                callback.onPermissionGranted()
            }
            else {
                // Permanent denial is reported only when no rationale applies and the callback
                // implements PermissionResponseRational; other callbacks just get
                // onPermissionDenied.
                if (!showRational && callback is PermissionRequester.PermissionResponseRational) {
                    callback.onPermissionPermanentlyDenied()
                }
                else {
                    callback.onPermissionDenied()
                }
            }
            // Cleared so a later result cannot fire the same callback twice.
            this.callback = null
        }
    }

    /**
     * Shows dialog asking the user to enable autostart in settings.
     */
    fun showAutostartDialog() {
        // Hides the soft keyboard behind the dialog.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val dialog = AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.enable_autostart))
                .setPositiveButton(getString(R.string.enable_in_settings)
                ) { dialog, which -> openAutostartSettings(dialog, which); onPermissionResult(true, 11) }
        dialog
                .setNegativeButton(R.string.no
                ) { dialog, which -> dismissAutostartDialog(dialog, which); onPermissionResult(true, 11) }
                .create().apply { setCancelable(false) }
                .show()
    }

    /**
     * Opens auto start settings that is appropriate to the respective device.
     */
    fun openAutostartSettings(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
        // Marks autostart as asked before opening settings, so later code 11 requests skip the
        // dialog.
        AppUtils.setAutoStartAsked(context)

        // Any failure to build or start the settings intent is logged and swallowed; the caller is
        // still told the request was granted by the button handler.
        try {
            // In cases where setting is not found, an exception will be thrown
            val intent = PermissionChecker.getAutostartSettingsIntent(context)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.error("Cannot open activity to enable autostart. Not found")
        }
    }

    /**
     * Dismisses the dialog.
     */
    fun dismissAutostartDialog(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
        AppUtils.setAutoStartAsked(context)
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun showDoNotDisturbDialog() {
        val notificationManager = attachedContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The dialog has only a positive button; the outcome arrives later in onActivityResult
        // under POLICY_REQUEST_CODE.
        if (PermissionChecker.isRuntimePermissionSupported() && !notificationManager.isNotificationPolicyAccessGranted) {
            AppUtils.createAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.do_not_disturb_permission))
                .setPositiveButton(R.string.enable_permission_in_settings
                ) { dialog, which -> openNotificationPolicySettings(dialog, which) }
                .show()
        }
    }

    /**
     * Opens notificaiton policy settings.
     */
    private fun openNotificationPolicySettings(dialogInterface: DialogInterface, i: Int) {
        val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        startActivityForResult(intent, POLICY_REQUEST_CODE)
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == OVERLAY_REQUEST_CODE || requestCode == POLICY_REQUEST_CODE) {
            // The result code is ignored; access is checked again directly, since settings screens
            // do not report a grant through it.
            val granted = if (requestCode == POLICY_REQUEST_CODE) PermissionChecker.hasNotificationPolicyAccess(attachedContext) else Settings.canDrawOverlays(attachedContext)
            if (!granted) {
                // Permission not granted...
                callback?.onPermissionDenied()
            } else {
                callback?.onPermissionGranted()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun showOverlayPermissionDialog() {
        Logger2.error("requestPermissionForSystemAlertWindow")
        // Returns early with a log when the fragment has no activity, as requireActivity throws in
        // that case.
        if (!PermissionChecker.hasOverlayPermission(attachedContext)) {
            try {
                val activity = requireActivity()
            } catch (e: IllegalStateException) {
                Logger2.error("Fragment not attached to context. Not showing dialog for system alert window")
                return
            }
            AppUtils.createAlertDialogBuilder(requireActivity())
                .setTitle(getString(if (AppUtils.isDeviceXiaomi()) R.string.no_start_in_background_access else R.string.no_alert_window_access))
                .setPositiveButton(getString(R.string.enable_permission_in_settings)
                ) { dialog, which -> openOverlaySettings(dialog, which) }
                .show()
        }
    }

    fun openOverlaySettings(dialogInterface: DialogInterface, i: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + requireContext().packageName))
        startActivityForResult(intent, OVERLAY_REQUEST_CODE)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.attachedContext = context
    }

    companion object {
        /**
         * Exposed as fragmentTag so callers can add and later find the single instance by the same
         * tag.
         */
        private val TAG: String = PermissionsFragment::class.java.simpleName

        @JvmStatic
        val fragmentTag: String
            get() = TAG

        @JvmStatic
        fun newInstance(): PermissionsFragment {
            return PermissionsFragment()
        }
    }
}
