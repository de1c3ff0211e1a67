/*
 * Hosts a camera screen that reads theme colors, a receiver, a file provider package and an
 * optional save path from the launching intent, then checks runtime permissions before attaching a
 * CameraFragment driven by a CameraController presenter. When permissions are missing, a dialog
 * either requests them again or, through shouldOpenSettings, sends the user to the app's system
 * settings page after a further denial; the cancel buttons finish the activity. Each captured
 * picture opens PreviewImageActivity, and that screen's result is passed on to this activity's
 * caller before it finishes. Flash, switch-camera and shutter clicks are forwarded to the
 * presenter.
 */
package com.welsanor.imagechooser.camera

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.welsanor.imagechooser.R
import com.welsanor.imagechooser.activity.PreviewImageActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import unnamed.ActivityStack
import unnamed.AndroidUtils
import kotlin.collections.arrayListOf

class CameraActivity : AppCompatActivity(), CameraContract.CameraListener {

    companion object {
        @JvmField
        val REQUEST_PREVIEW = 0

        @JvmField
        val EXTRA_RECEIVER = "receiver"

        @JvmField
        val EXTRA_THEME_COLOR = "theme.color"

        @JvmField
        val EXTRA_STATUS_BAR_COLOR = "status.bar.color"

        @JvmField
        val REQUEST_PERMISSIONS = 555

        @JvmField
        val REQUEST_SETTINGS = 7711
    }

    /**
     * Null until showCameraFragment runs, so the click handlers below do nothing while permissions
     * are still pending.
     */
    private var presenter: CameraContract.Presenter? = null
    private lateinit var flashButton: FloatingActionButton
    /**
     * Set only by the settings dialog's retry button; it makes onRequestPermissionsResult open the
     * app details settings screen on a further denial instead of finishing, and is cleared once
     * that screen is launched.
     */
    private var shouldOpenSettings = false
    private var receiver: String? = "Robin"
    private var fileProviderPackage: String? = ""
    /**
     * Stays empty unless the launching intent supplies a path; openPreview chooses its extras by
     * whether it is empty, and it is handed to CameraController as it stands.
     */
    private var customPath = ""

    @ColorRes
    private var themeColor = R.color.action_bar_holo_dark_theme

    /**
     * Starts from themeColor's default value; onCreate keeps this fallback when the status bar
     * extra is missing or zero.
     */
    @ColorRes
    private var statusBarColor = themeColor

    /**
     * Chosen once by API level. For example, on API 28 it holds CAMERA and READ_EXTERNAL_STORAGE,
     * on API 30 only CAMERA, and below O it also holds WRITE_EXTERNAL_STORAGE. The same array is
     * checked, requested and re-checked everywhere permissions are handled.
     */
    private val permissions: Array<String> = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                arrayOf(Manifest.permission.CAMERA)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            else -> {
                arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
        }

    /**
     * Started for result with REQUEST_PREVIEW, which onActivityResult handles. With a custom path,
     * only the custom-path flag is sent in place of the colors and receiver. The file provider
     * package is sent in both cases.
     */
    private fun openPreview(list: ArrayList<String>) {
        val intent = Intent(this, PreviewImageActivity::class.java)
        intent.putExtra("images", list)

        if (customPath.isEmpty()) {
            intent.putExtra(EXTRA_THEME_COLOR, themeColor)
            intent.putExtra(EXTRA_STATUS_BAR_COLOR, statusBarColor)
            intent.putExtra(EXTRA_RECEIVER, receiver)
        } else {
            intent.putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.CUSTOM_PATH", true)
        }

        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", fileProviderPackage)
        startActivityForResult(intent, REQUEST_PREVIEW)
    }

    //region Dialogs
    private val onPermissionRetryClicked = DialogInterface.OnClickListener { _, _ ->
        requestPermissions(permissions, REQUEST_PERMISSIONS)
    }

    private val onPermissionDenyClicked = DialogInterface.OnClickListener { _, _ -> finish() }

    /**
     * Differs from onPermissionRetryClicked only by arming shouldOpenSettings before requesting
     * again, so that a second denial leads to the settings screen.
     */
    private val onSettingsRetryClicked = DialogInterface.OnClickListener { _, _ ->
        shouldOpenSettings = true
        requestPermissions(permissions, REQUEST_PERMISSIONS)
    }

    private val onSettingsDenyClicked = DialogInterface.OnClickListener { _, _ -> finish() }
    //endregion

    @TargetApi(Build.VERSION_CODES.M)
    fun checkPermissions() {
        // Below Marshmallow, or with every permission already held, no dialog is shown and the
        // camera appears directly. Otherwise the rationale check picks the dialog: true gives a
        // plain retry, false gives the retry that can escalate to settings.
        if (AndroidUtils.isMarshmallowOrAbove() && !AndroidUtils.hasPermissions(this, *permissions)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showPermissionDialog(
                        getString(R.string.camera_needs_permission),
                        onPermissionRetryClicked,
                        onPermissionDenyClicked
                )
            } else {
                showPermissionDialog(
                        getString(R.string.camera_needs_permission),
                        onSettingsRetryClicked,
                        onSettingsDenyClicked
                )
            }
        } else {
            showCameraFragment()
        }
    }

    fun showCameraFragment() {
        // Each call builds a fresh fragment and CameraController, replacing the previous presenter
        // and whatever the container held.
        val cameraFragment = CameraFragment()
        presenter = CameraController(this, cameraFragment, this, customPath)
        supportFragmentManager.beginTransaction()
                .replace(R.id.flContainer, cameraFragment)
                .commit()
    }

    fun showPermissionDialog(
            message: String,
            okListener: DialogInterface.OnClickListener,
            cancelListener: DialogInterface.OnClickListener
    ) = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.okay, okListener)
            .setNegativeButton(R.string.cancel, cancelListener)
            .create()
            .show()

    //region Callbacks
    override fun onPictureTaken(picture: File) {
        openPreview(arrayListOf(picture.path))
    }

    override fun onFlashModeChanged(flashMode: Int) {
        // The three flash mode values come from CameraContract; any other value leaves the button
        // icon unchanged.
        val cameraSettings = CameraContract

        when (flashMode) {
            cameraSettings.getFlashAutoMode() -> {
                flashButton.setImageResource(R.drawable.ic_flash_auto)
            }
            cameraSettings.getFlashOnMode() -> {
                flashButton.setImageResource(R.drawable.ic_flash_on)
            }
            cameraSettings.getFlashOffMode() -> {
                flashButton.setImageResource(R.drawable.ic_flash_off)
            }
        }
    }
    //endregion

    //region Overrides
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK from the preview is acted on; any other preview result leaves this
        // activity open on the camera.
        if (requestCode == REQUEST_PREVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                if (data?.extras != null) {
                    // This flag short-circuits the result: ActivityStack is told to return to the
                    // app, and the caller receives RESULT_CANCELED with no data.
                    if (data.extras!!.getBoolean("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP")) {
                        ActivityStack.getInstance().onGoBackToApp(this)
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                        return
                    }
                }

                ActivityStack.getInstance().onImagesSelected(this)

                // Either list is null when the preview did not return it, and it is then forwarded
                // as null.
                val images = data?.extras?.getStringArrayList("images")
                val captions = data?.extras?.getStringArrayList("captions")
                val intent = Intent()
                intent.putExtra("images", images)
                intent.putExtra("captions", captions)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        } else if (requestCode == REQUEST_SETTINGS) {
            // Back from settings: if the permissions are now held, checkPermissions runs again and
            // shows the camera; otherwise the activity finishes.
            if (AndroidUtils.isMarshmallowOrAbove() && AndroidUtils.hasPermissions(this, *permissions)) {
                checkPermissions()
            } else {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.hide()
        flashButton = findViewById(R.id.fabFlash)

        val extras = intent.extras

        if (extras != null) {
            // getInt returns 0 for a missing key, so a launching intent without a theme color sets
            // themeColor to 0.
            themeColor = extras.getInt(EXTRA_THEME_COLOR)
            // A zero or missing status bar color keeps the fallback taken from the default theme
            // color.
            statusBarColor = if (extras.getInt(EXTRA_STATUS_BAR_COLOR) == 0) {
                statusBarColor
            } else {
                extras.getInt(EXTRA_STATUS_BAR_COLOR)
            }
            receiver = extras.getString(EXTRA_RECEIVER)
            fileProviderPackage = extras.getString("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE")

            // customPath is only replaced when the path extra is present, so it otherwise stays
            // empty.
            if (extras.getString("com.welsanor.imagechooser.activity.CameraActivity.PATH") != null) {
                customPath = extras.getString("com.welsanor.imagechooser.activity.CameraActivity.PATH").toString()
            }
        }

        // Applied before checkPermissions, so the status bar is colored whether the camera or a
        // permission dialog appears first.
        AndroidUtils.setTranslucentStatusBar(this, statusBarColor)
        checkPermissions()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation acts as back, and the item still falls through to the superclass handler.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // A granted permission is reported as 0, so all-zero results mean everything was
            // granted, and checkPermissions then shows the camera.
            if (AndroidUtils.allZero(grantResults)) {
                checkPermissions()
            } else if (shouldOpenSettings) {
                val uri = Uri.fromParts("package", packageName, null)
                startActivityForResult(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri),
                        REQUEST_SETTINGS
                )
                // Reset so that a later denial from the plain retry dialog finishes the activity
                // instead of reopening settings.
                shouldOpenSettings = false
            } else {
                // Permissions failed only because of denial. Just finish the activity.
                finish()
            }
        } else {
            // Request codes other than REQUEST_PERMISSIONS are left to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
    //endregion

    //region On Click Handlers
    fun onFlashClicked(view: View) {
        // Safe-call on the presenter, so presses before the camera fragment exists are ignored.
        presenter?.toggleFlash()
    }

    fun onSwitchCameraClicked(view: View) {
        presenter?.switchCamera()
    }

    fun onTakePictureClicked(view: View) {
        presenter?.takePicture()
    }
    //endregion
}
