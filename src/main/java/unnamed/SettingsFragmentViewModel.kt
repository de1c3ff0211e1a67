/*
 * Holds the state of a settings screen as LiveData for observers: logout progress and failure,
 * call warnings, ringtone name, avatar, loading and push-to-talk status. init calls start(), which
 * loads saved login credentials and the ringtone name. Sign-out goes through onLogoutRequested,
 * which either raises callWarning or calls logout(). logout stores pendingAction and, while calls
 * are active, raises ongoingCallWarning instead of signing out. logoutSession ends every session
 * on the server. Avatar and QR login each wait for a permission callback. For avatars,
 * ImageSourceChooser then builds the ImageChooserManager, and AvatarImageCallback uploads the
 * chosen image.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.preference.PreferenceManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welsanor.call.LinphoneManager
import com.kbeanie.imagechooser.api.ChosenImage
import com.kbeanie.imagechooser.api.ImageChooserListener
import com.kbeanie.imagechooser.api.ImageChooserManager
import com.welsanor.frsiplibrary.network.LogoutAllDevices
import com.welsanor.frsiplibrary.profile.DatabaseHandler
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.common.Messaging
import com.welsanor.settings.v2.web.login.QrScannerActivity
import welsanor.com.root.R
import org.linphone.RootApplication
import org.linphone.RootMainActivity
import org.linphone.setup.AbstractLoginFragment

class SettingsFragmentViewModel(private val activity: Activity,
    private val scheduleRepository: ScheduleRepository,
    private var showFollowSchedule: Boolean,
    private var showPttOption: Boolean,
    private val settingsCallback: SettingsPresenter.CallActionListener,
    private val permissionsValidator: PermissionRequester)
  : ViewModel() {

  private val application = activity.application
  private val preferences = PreferenceManager.getDefaultSharedPreferences(application)
  /**
   * The build-type and numbering-plan flags are read once at construction; start() uses the last
   * two to decide whether later starts reload credentials.
   */
  private val standardBuild = DeviceFeatures.isStandardBuild()
  private val customBuild = DeviceFeatures.isCustomBuild()
  private val httpNumberingPlanEnabled = AppUtils.isHttpNumberingPlanEnabled(application)
  private var followScheduleLabel = activity.getString(R.string.follow_my_schedule)
  /**
   * Read once at construction; getSelfName returns this cached value and does not look it up
   * again.
   */
  private var selfName : String = Messaging.getInstance().getSafeJid(application)
  private var fullName: String = ""
  // Sign-out first asks whether to sign out of all devices too: servers from 5.3 on serve that,
  // along with device/logout (LogoutDeviceHelper).
  private var pendingCallWarning = AppUtils.isLoginVersionAtLeast53(application)
  /**
   * Set to false after the first start() in non-custom builds that use the HTTP numbering plan, so
   * later starts skip the reload there.
   */
  private var shouldLoadCredentials = true
  /**
   * Set by logout() to the terminate-and-sign-out step, so an observer can run it through
   * getPendingAction after the ongoing-call warning.
   */
  private var pendingAction: Runnable? = null
  /**
   * Created only in onImageOptionSelected; reading it before then throws, since it is lateinit.
   */
  private lateinit var imageChooserManager: ImageChooserManager

  private val callWarning = MutableLiveData(false)
  private val ongoingCallWarning = MutableLiveData(false)
  private val loggingOut = MutableLiveData(false)
  private val logoutFailed = MutableLiveData(false)
  private val ringtoneName = MutableLiveData("")
  private val errorMessage = MutableLiveData("")
  private val avatarFetched = MutableLiveData(false)
  private val loadingState = MutableLiveData(false)
  /**
   * Holds no value until setPttStatus is first called.
   */
  private val pttStatus = MutableLiveData<PresenceState>()


  init {
    start()
  }

  private fun onAvatarFetched() {
    Logger2.debug("Avatar Fetched")
    avatarFetched.value = true
  }

  /**
   * With a null core the call-ending step is skipped; sign-out runs only when the application is a
   * RootApplication.
   */
  private fun terminateCallsAndLogout() {
    val core = LinphoneManager.getCore()
    core?.terminateAllCalls()
    if (application is RootApplication) {
      application.signOutNormal(true)
    }
  }

  fun onLogoutRequested() {
    // Does not sign out itself in this case; it only sets callWarning for an observer to act on.
    if (pendingCallWarning) {
      callWarning.value = true
    } else {
      logout()
    }
  }

  fun setLoading(isLoading: Boolean) {
    loadingState.value = isLoading
  }

  fun setPttStatus(data: Int, status: String) {
    pttStatus.value = PresenceState(data, status)
  }

  fun chooseAvatar(activity: Activity) {
    // Work continues in ImageSourceChooser.onPermissionGranted, and a denial does nothing.
    permissionsValidator.requestPermission(1,
        ImageSourceChooser(activity, this))
  }

  fun loadRingtoneName() {
    // Falls back to the default ringtone URI when the preference has never been set.
    val ringtoneUri = preferences.getString(
        activity.getString(R.string.pref_ringing_tone),
        RingtoneUtils.getDefaultRingtoneUri(application))
    val defaultRingToneName = activity.getString(R.string.ringtone_default)
    // In a non-custom build the stored marker value shows the localized default name; any other
    // value is parsed as a URI and its title is read from RingtoneManager.
    val ringToneName = if ((DeviceFeatures.isCustomBuild() ||
        ringtoneUri != "com.welsanor.settings.RootSettingsPresenter.WELSANOR_RINGING_TONE")) {
        RingtoneManager
            .getRingtone(application, Uri.parse(ringtoneUri))
            .getTitle(application)
    } else {
        defaultRingToneName
    }

    ringtoneName.value = ringToneName
  }

  fun getErrorMessage(): MutableLiveData<String> {
    return errorMessage
  }

  fun getAvatarFetched(): MutableLiveData<Boolean>{
    return avatarFetched
  }

  fun getPresenceStatusCode(): Int {
    return AppUtils.getPresenceState(application)
  }

  fun getPresenceStatus(): String {
    return AppUtils.getPresenceStatus(application)
  }

  fun getSelfName(): String {
    return selfName
  }

  fun getLoggingOut(): MutableLiveData<Boolean> {
    return loggingOut
  }

  fun getLogoutFailed(): MutableLiveData<Boolean>{
    return logoutFailed
  }

  fun isCustomBuild(): Boolean {
    return customBuild
  }

  fun getLoadingState(): MutableLiveData<Boolean>{
    return loadingState
  }

  /**
   * Recomputed on each call: the messaging username first, the profile username when that is
   * empty, then formatted by RootApplication when the app is one.
   */
  fun getFullName(): String {
    fullName = Messaging.getInstance().getUsername(application)
    if (fullName.isEmpty()) {
      fullName = Profile.getUsername(application)
    }
    if (application is RootApplication){
      fullName = application.formatDisplayName(fullName)
    }
    return fullName
  }

  fun getPttStatus(): MutableLiveData<PresenceState>{
    return pttStatus
  }

  fun getRingtoneName(): MutableLiveData<String> {
    return ringtoneName
  }

  fun getCallWarning(): MutableLiveData<Boolean> {
    return callWarning
  }

  fun getPendingAction(): Runnable? {
    return pendingAction
  }

  fun getOngoingCallWarning(): MutableLiveData<Boolean> {
    return ongoingCallWarning
  }

  /** Without push, notifications are shown only while the app runs. */
  val isInAppNotifications: Boolean
    get() = !AppUtils.isPushNotificationEnabled(application)

  fun hasPttGroup(): Boolean {
    return preferences.getBoolean(activity.getString(R.string.pref_has_ptt_group), false)
  }

  /**
   * Runs from init and can be called again; only the credential load depends on
   * shouldLoadCredentials, while the ringtone name is reloaded every time.
   */
  fun start() {
    if (shouldLoadCredentials) {
      loadLoginCredentials()
    }

    if (!customBuild && httpNumberingPlanEnabled) {
      // credentials keep being reloaded on every start only in custom builds
      // or without the HTTP numbering plan
      shouldLoadCredentials = false
    }

    loadRingtoneName()

  }

  private fun loadLoginCredentials() {
    // The loading flag goes false, then true once the load is done, so the state left behind is
    // true.
    setLoading(false)
    // The database is read only when the shared static list is null or empty, so a filled list is
    // reused as it is.
    if (AbstractLoginFragment.savedCredentials == null || AbstractLoginFragment.savedCredentials!!.size < 1) {
      AbstractLoginFragment.savedCredentials = DatabaseHandler.getInstance(application).getAllProfiles()
    }
    setLoading(true)
  }

  fun fetchAvatar() {
    // The completion callback ends in onAvatarFetched, which sets avatarFetched to true.
    AvatarLoader.fetchAvatar(application, Profile.getUsername(application)){
      onAvatarFetched()
    }
  }

  fun loginWithQr(activity: Activity) {
    permissionsValidator.requestPermission(1,
        QrLoginChooser(activity))
  }

  fun logout() {
    val core = LinphoneManager.getCore()
    // Stored even when it runs at once, so getPendingAction returns the latest logout step after
    // any logout() call.
    pendingAction = Runnable { terminateCallsAndLogout() }
    // E.g. one active call (callsNb 1) raises ongoingCallWarning and defers sign-out, while zero
    // calls or no core sign out at once.
    if (core != null && core.callsNb > 0) {
      Logger2.info("on going call, size: %d", core.callsNb)
      ongoingCallWarning.value = true
    } else {
      pendingAction!!.run()
    }
  }

  fun logoutSession() {
    // loggingOut is true while the request runs and is set back to false on either outcome; only
    // onError sets logoutFailed.
    loggingOut.value = true
    LogoutAllDevices.logoutAllDevices(application, Profile.getUsername(application), object : LogoutAllDevices.LogoutCallback {
      override fun onError(errorMsg: String?) {
        loggingOut.value = false
        logoutFailed.value = true
      }

      override fun onSuccess() {
        if (application is RootApplication){
          // The server already ended every session, this one too: no unregister, straight to the
          // login screen.
          application.signOutAutomatically()
        }
        loggingOut.value = false
      }
    })
  }

  class ImageSourceChooser(
    private val activity: Activity,
    private val presenter: SettingsFragmentViewModel)
    : PermissionRequester.Callback {

    override fun onPermissionDenied() {

    }

    /**
     * Offers the choices from R.array.image_options, and a tap goes to onImageOptionSelected with
     * its index.
     */
    override fun onPermissionGranted() {
      AppUtils
          .createAlertDialogBuilder(activity)
          .setItems(presenter.application.resources
              .getStringArray(R.array.image_options)) {
            dialog, which ->
            onImageOptionSelected(dialog, which)
          }
          .create()
          .show()
    }

    private fun onImageOptionSelected(dialog: DialogInterface, which: Int) {
      dialog.dismiss()
      // option 0 captures a picture, any other picks one
      val type = when (which) {
        0 -> 294
        else -> 291
      }
      // Each selection builds a new manager that replaces any earlier one and writes to a fresh
      // temp file path.
      presenter.imageChooserManager = ImageChooserManager(activity, type, FileUtils.getTempFile().path, false,
          DeviceFeatures.isTablet())
      presenter.imageChooserManager.setImageChooserListener(
          AvatarImageCallback(activity, presenter))
      // If choose() throws, the activity result handler is never registered and the exception
      // message goes to errorMessage.
      try {
        presenter.imageChooserManager.choose()
        (activity as RootMainActivity).setActivityResultHandler(presenter.imageChooserManager)
      } catch (e: Exception) {
        e.printStackTrace()
        presenter.errorMessage.value = e.message
      }

    }

    class AvatarImageCallback(
        private val activity: Activity,
        private val presenter: SettingsFragmentViewModel) : ImageChooserListener {
      override fun onError(reason: String) {
        // postValue lets this be called from any thread, unlike the value setter used elsewhere in
        // this class.
        presenter.errorMessage.postValue(reason)
      }

      override fun onImageChosen(image: ChosenImage) {
        // The upload is started on the UI thread.
        activity.runOnUiThread {
          uploadAvatar(image)
        }
      }

      private fun uploadAvatar(image: ChosenImage) {
        // The image is sent with MIME type image/jpeg and the current safe JID.
        val uploadTask = UploadAvatarTask(activity, image,
            "image/jpeg",
            false,
                Messaging.getInstance().getSafeJid(presenter.application))
        uploadTask.execute()

      }
    }
  }

  class QrLoginChooser(
      private val activity: Activity) : PermissionRequester.Callback {
    override fun onPermissionDenied() {
    }

    /**
     * QrScannerActivity opens only after the permission is granted; a denial does nothing.
     */
    override fun onPermissionGranted() {
      val intent = Intent(activity, QrScannerActivity::class.java)
      activity.startActivity(intent)
    }
  }
}
