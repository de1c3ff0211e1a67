/*
 * Shows the call-related preferences from R.xml.call_preferences and keeps them in step with a
 * RootSettingsViewModel, the Linphone core and shared preferences. onCreate looks up each
 * preference into a nullable field. onViewCreated attaches LiveData observers, binds change
 * listeners and registers a local DND broadcast receiver, which onDestroyView unregisters. Echo
 * calibration runs as a chain: a permission check, a confirmation dialog that routes audio to the
 * speaker, a core listener that receives calibration results, and a result handler that restores
 * the saved audio devices. Four indefinite snackbars are built on first use and then toggled to
 * show progress for call forward, schedule, DND and presence updates.
 */
package com.welsanor.settings.v2.categories

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference

import com.welsanor.call.LinphoneManager
import com.welsanor.messaging.v2.migration.MessageMigration
import com.welsanor.settings.pickupgroup.PickupGroupSelectionActivity
import com.welsanor.settings.preference.DialogListPreference
import com.welsanor.settings.preference.EditDialogPreference
import com.welsanor.settings.preference.NormalPreference
import com.welsanor.settings.v2.RootSettingsCategoryActivity
import com.google.android.material.snackbar.Snackbar

import welsanor.com.root.R

import org.linphone.RootApplication
import org.linphone.core.AudioDevice
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.EcCalibratorStatus
import org.linphone.setup.RootLoginActivity

import unnamed.AppUtils
import unnamed.CallForwardSupport
import unnamed.DeviceFeatures
import unnamed.PermissionChecker
import unnamed.PermissionsFragment
import unnamed.RootSettingsViewModel
import timber.log.Timber
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Preference fields stay null when the XML lacks their key, so most uses go through safe calls;
 * bindPreferences requires historySizeList to exist because it dereferences it with !!.
 */
class CallSettingFragment(viewModel: RootSettingsViewModel? = null) : PreferenceFragmentCompat() {

    // Recreated by the framework with no arguments, the fragment takes the view model of its activity.
    val viewModel: RootSettingsViewModel by lazy { viewModel ?: (requireActivity() as RootSettingsCategoryActivity).settingsCategoryViewModel }

    /**
     * Filled in onCreate after super.onCreate has run onCreatePreferences, so findPreference can
     * see the inflated XML.
     */
    private var videoUiSwitch: SwitchPreference? = null
    private var vibrateSwitch: SwitchPreference? = null
    private var callForwardSwitch: SwitchPreference? = null
    private var callForwardEdit: EditDialogPreference? = null
    private var pickupGroup: NormalPreference? = null
    private var autoAnswerSwitch: SwitchPreference? = null
    private var historySizeList: DialogListPreference? = null
    private var callRateList: DialogListPreference? = null
    private var pstnRingtoneList: DialogListPreference? = null
    private var dndSwitch: SwitchPreference? = null
    private var softwareEchoSwitch: SwitchPreference? = null
    private var callWaitingSwitch: SwitchPreference? = null
    private var headsetControlSwitch: SwitchPreference? = null
    private var callAnnouncementSwitch: SwitchPreference? = null
    private var startEchoCalibrationPref: NormalPreference? = null
    /**
     * Each is created on the first call to its show...Loading method and reused afterwards, so
     * repeated show and hide calls toggle the same snackbar instance.
     */
    private var callForwardSnackbar: Snackbar? = null
    private var scheduleSnackbar: Snackbar? = null
    private var dndSnackbar: Snackbar? = null
    private var presenceSnackbar: Snackbar? = null
    private lateinit var dndReceiver: DndStatusReceiver
    /**
     * Saved by showEchoCalibrationDialog before the speaker is forced, and put back by
     * restoreAudioDevices. They keep their earlier values, null at first, when no core is
     * available at save time.
     */
    private var previousOutputDevice: AudioDevice? = null
    private var previousDefaultDevice: AudioDevice? = null

    /**
     * Runs on every pause, so briefly leaving the screen also ends a ringtone preview started by
     * the PSTN ringtone listener.
     */
    override fun onPause() {
        super.onPause()
        viewModel.stopRingtone()
    }

    /**
     * Called by DndStatusReceiver after a DND broadcast. It hides the snackbar that the DND switch
     * listener showed and reloads the switch from the stored pref_dnd value, which defaults to
     * false when unset.
     */
    fun updateDndUi() {
        Timber.d("Update DND UI")
        showDndLoading(false)
        val dndEnabled = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(getString(R.string.pref_dnd), false)
        dndSwitch?.setChecked(dndEnabled)
    }

    /**
     * Called by handleEchoCalibrationStatus with true after Done or DoneNoEcho and with false
     * after Failed. The echo-calibration flag is set to true in both cases, and only the software
     * flag follows isEnabled.
     */
    fun setSoftwareEchoEnabled(isEnabled: Boolean) {
        run {
            AppUtils.setEchoCalibration(requireContext(), true)
            AppUtils.setSoftwareEchoCalibration(requireContext(), isEnabled)
            softwareEchoSwitch?.setChecked(isEnabled)
            // isChecked is read only after setChecked(isEnabled) has run, so the start-calibration preference is
            // driven by the switch after this update.
            startEchoCalibrationPref?.setVisible(softwareEchoSwitch?.isChecked == true)
        }
    }

    /**
     * Every observer unwraps with it!!, so a null value from any of these LiveData throws. The two
     * version checks at the end are read once per view creation and are not observed.
     */
    fun bindLiveData() {
        viewModel.getPttDefaultControls().observe(viewLifecycleOwner) { vibrateSwitch?.setVisible(it!!) }
        viewModel.getPttBluetoothEnabled().observe(viewLifecycleOwner) { videoUiSwitch?.setVisible(it!!) }
        // applyCallForwardNumber sets this LiveData to false, and this observer then hides
        // historySizeList.
        viewModel.getPttDndEnabled().observe(viewLifecycleOwner) { historySizeList?.setVisible(it!!) }
        viewModel.getPttVisible().observe(viewLifecycleOwner) { callRateList?.setVisible(it!!) }
        viewModel.getPttAllowed().observe(viewLifecycleOwner) { callForwardSwitch?.setVisible(it!!) }
        pstnRingtoneList?.setVisible(AppUtils.isLoginVersionAtLeast533(context))
        callWaitingSwitch?.setVisible(AppUtils.isServerVersionAtLeast533(context))
    }

    override fun onResume() {
        super.onResume()

        updateCallForwardVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The LiveData observers are attached and a refresh is requested before super.onViewCreated and
        // bindPreferences run.
        bindLiveData()

        viewModel.updateScreen()

        super.onViewCreated(view, savedInstanceState)

        bindPreferences()
        // Each error is toasted once. After showing it the observer resets the message to an empty
        // string, and the isNullOrEmpty guard ignores that reset.
        viewModel.getErrorMessage().observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                Toast.makeText(activity, it, Toast.LENGTH_SHORT).show()
                viewModel.errorMessage.setValue("")
            }
        }

        // A true value reopens the forward-number edit dialog and then sets the flag back to
        // false, so the dialog opens once per error.
        viewModel.emptyNumberError.observe(viewLifecycleOwner) {
            if (it!!) {
                callForwardEdit?.showEditDialog()
                viewModel.emptyNumberError.setValue(false)
            }
        }

        // Forward-updating drives both this call-forward snackbar and the schedule snackbar below,
        // while forward-loading drives only the call-forward one. Null values are ignored.
        viewModel.getForwardUpdating().observe(viewLifecycleOwner) {
            it?.let { showCallForwardLoading(it) }
        }

        viewModel.getForwardLoading().observe(viewLifecycleOwner) {
            it?.let { showCallForwardLoading(it) }
        }

        viewModel.getForwardUpdating().observe(viewLifecycleOwner) {
            it?.let { showScheduleLoading(it) }
        }

        // Consumed like the flags above: the call-rate summary is refreshed and the flag is set
        // back to false.
        viewModel.getPushToTalkChanged().observe(viewLifecycleOwner) {
            if (it!!) {
                updateCallRateSummary()
                viewModel.pushToTalkChanged.setValue(false)
            }
        }

        viewModel.getMobileNumberValid().observe(viewLifecycleOwner) {
            callForwardEdit?.setEnabled(it!!)
        }

        // An empty number clears the forward fields and a non-empty one fills them through
        // applyCallForwardNumber. A null value throws at it!!.
        viewModel.getCallForwardNumber().observe(viewLifecycleOwner) {
            if (it!!.isEmpty()) {
                clearCallForwardFields()
            } else {
                applyCallForwardNumber(it)
            }
        }

        // Registered here and unregistered in onDestroyView. Because dndReceiver is lateinit, onDestroyView throws
        // UninitializedPropertyAccessException if this line has not run.
        dndReceiver = DndStatusReceiver(this)
        // LocalBroadcastManager delivers only intents sent through it inside this process, so the
        // DND update has to be sent the same way to reach this receiver.
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        localBroadcastManager.registerReceiver(dndReceiver,
            IntentFilter("com.welsanor.frsiplibrary.application.frsipapplication.DND_UPDATE_BROADCAST"))

        // The presence snackbar follows the view model's general loading flag. It is suppressed
        // while a message migration runs.
        viewModel.getLoading().observe(viewLifecycleOwner) {
            it?.let { showPresenceLoading(it) }
        }

    }

    /**
     * Only the switch summary and the edit text are reset. The switch's checked state and the edit
     * preference's title are left as they were.
     */
    private fun clearCallForwardFields() {
        callForwardSwitch?.setSummary("")
        callForwardEdit?.setText("")
    }

    /**
     * For number "123", the edit title and the switch summary both become R.string.forward_to
     * formatted with "123", the switch is checked, and the edit row is hidden.
     */
    private fun applyCallForwardNumber(number: String) {
        callForwardEdit?.setTitle(getString(R.string.forward_to, number))
        callForwardEdit?.setText(number)
        callForwardSwitch?.setChecked(true)
        callForwardSwitch?.setSummary(getString(R.string.forward_to, number))
        callForwardEdit?.setVisible(false)
        viewModel.getPttDndEnabled().setValue(false)
    }

    /**
     * Invoked from super.onCreate, so the XML is already attached when onCreate performs its
     * lookups.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(getPreferenceXml())
    }

    /**
     * Some keys come from string resources and others are literal strings. A missing key leaves
     * the field null, and the cast throws ClassCastException if the preference found under a key
     * has a different type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoUiSwitch = findPreference(getString(R.string.pref_enable_disable_video_ui)) as SwitchPreference?
        vibrateSwitch = findPreference(getString(R.string.pref_vibrate_for_call)) as SwitchPreference?
        callForwardSwitch = findPreference("preference_call_forward") as SwitchPreference?
        callForwardEdit = findPreference("preference_call_forward_edit") as EditDialogPreference?
        pickupGroup = findPreference("preference_pickup_group") as NormalPreference?
        autoAnswerSwitch = findPreference(getString(R.string.pref_auto_answer)) as SwitchPreference?
        historySizeList = findPreference(getString(R.string.pref_default_history_list_size)) as DialogListPreference?
        callRateList = findPreference(getString(R.string.pref_call_rate)) as DialogListPreference?
        pstnRingtoneList = findPreference(getString(R.string.pref_pstn_ringtone)) as DialogListPreference?
        dndSwitch = findPreference(getString(R.string.pref_dnd)) as SwitchPreference?
        softwareEchoSwitch = findPreference("softwareEchoCalibration") as SwitchPreference?
        startEchoCalibrationPref = findPreference("preference_start_echo_calibration") as NormalPreference?
        callWaitingSwitch = findPreference("pref_call_waiting") as SwitchPreference?
        headsetControlSwitch = findPreference(getString(R.string.pref_headset_call_control)) as SwitchPreference?
        callAnnouncementSwitch = findPreference(getString(R.string.pref_call_announcement)) as SwitchPreference?
    }

    fun updateCallForwardVisibility() {

        // Nothing happens when the call forward switch is absent from the XML.
        callForwardSwitch?.let {

            // setVisible receives true only when the server is 3.2 or newer and call forward is reported as
            // supported. onResume repeats this check every time it runs.
            val canScan = RootLoginActivity.isServerVersionAtLeast32 && CallForwardSupport.isSupported(requireActivity())

            it.setVisible(canScan)
        }
    }

    /**
     * Shown after a successful calibration. It closes on an outside tap or through its cancel
     * button, and closing triggers nothing else.
     */
    private fun showEchoDoneDialog() {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.echo_calibration_done_dialog)
        dialog.setCanceledOnTouchOutside(true)
        val cancel = dialog.findViewById<Button>(R.id.btnCancel)
        cancel.setOnClickListener {
            dialog.dismiss()
        }
        // window!! depends on the Dialog having a window. The transparent drawable replaces the
        // theme's window background so that only the inflated layout is visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Holds the dialog from showEchoPerformingDialog. The reference remains set after it is
     * dismissed, so on a later run the InProgress branch of coreListener finds it non-null and
     * opens no extra dialog.
     */
    private var echoDialog: Dialog? = null

    val echoDialogOrNull: Dialog? get() = echoDialog

    /**
     * Builds an indefinite snackbar on the activity's content view with an empty message. It
     * removes the default padding and adds the inflated echo_cancel_snackbar view, whose dismiss
     * control is the only thing here that closes the snackbar.
     */
    private fun showEchoCancelSnackbar() {
        AppUtils.setEchoCalibration(requireContext(), true)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        val sLayout = requireActivity()
        val snackbar = Snackbar.make(sLayout.findViewById<View>(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE)
        val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
        val snackbarParams = snackbarLayout.layoutParams as FrameLayout.LayoutParams
        snackbarLayout.setPadding(0, 0, 0, 0)
        snackbarLayout.layoutParams = snackbarParams
        // Inflated without a parent, so its sizing comes from the lp passed to addView below.
        val snackView = layoutInflater.inflate(R.layout.echo_cancel_snackbar, null)
        val textView = snackView.findViewById<TextView>(R.id.message_text_view)
        textView.setText(R.string.echo_dismiss_text)
        val dismissBtn = snackView.findViewById<TextView>(R.id.dismiss)
        dismissBtn.setOnClickListener { snackbar.dismiss() }
        snackbarLayout.addView(snackView, lp)
        snackbar.show()
    }

    /**
     * Does nothing when no core is available. Otherwise it passes back whatever
     * showEchoCalibrationDialog saved, including null values if nothing was saved.
     */
    private fun restoreAudioDevices() {
        val core = LinphoneManager.getCoreSafely()
        if (core != null) {
            core.setOutputAudioDevice(previousOutputDevice)
            core.setDefaultOutputAudioDevice(previousDefaultDevice)
        }
    }

    /**
     * Reached from the software echo switch and the start preference once permission 3 is held. It
     * saves the current devices and forces the speaker. Continue hands over to
     * startEchoCalibration. Cancel sets the echo-calibration flag, shows the cancel snackbar and
     * restores the saved devices.
     */
    fun showEchoCalibrationDialog() {

        val core = LinphoneManager.getCoreSafely()
        if (core != null) {
            Timber.i("is Echo Cancellation Already Enabled : %s", core.isEchoCancellationEnabled)

            val extendedAudioDevices = core.extendedAudioDevices
            // Remember the current devices so they can be restored after calibration
            previousOutputDevice = core.outputAudioDevice
            previousDefaultDevice = core.defaultOutputAudioDevice
            // Every Speaker-type device is assigned in turn. With [Earpiece, Speaker A, Speaker
            // B], Speaker B is left as both the output and the default device.
            for (audioDevice in extendedAudioDevices) {
                if (audioDevice.type == AudioDevice.Type.Speaker) {
                    core.outputAudioDevice = audioDevice
                    core.setDefaultOutputAudioDevice(audioDevice)

                }
            }
        }
        val dialog = Dialog(requireContext(), android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.echo_calibration_dialog)
        // An outside tap does not close this dialog. The saved devices are put back by Cancel here
        // or by handleEchoCalibrationStatus after a run.
        dialog.setCanceledOnTouchOutside(false)
        val btnContinue = dialog.findViewById<Button>(R.id.btnContinue)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        btnContinue.setOnClickListener {
            startEchoCalibration()
            dialog.dismiss()
        }
        btnCancel.setOnClickListener {
            AppUtils.setEchoCalibration(requireContext(), true)
            showEchoCancelSnackbar()
            dialog.dismiss()
            restoreAudioDevices()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Copies the entry label for the current value into the summary, so the summary shows the
     * label rather than the stored value.
     */
    private fun updateCallRateSummary() {
        callRateList?.setSummary(callRateList?.entry)
    }


    /**
     * The listener is added before startEchoCancellerCalibration so that results reported during
     * the run reach coreListener. The progress dialog is opened first as well. With no core,
     * nothing starts and no dialog appears.
     */
    private fun startEchoCalibration() {
        val core = LinphoneManager.getCoreSafely()
        if (core != null) {
            enableSpeakerOutput()
            core.addListener(coreListener)
            showEchoPerformingDialog()
            Timber.i("Calibrating Echo Canceller")
            core.startEchoCancellerCalibration()
        }
    }

    /**
     * Walks audioDevices, whereas showEchoCalibrationDialog walks extendedAudioDevices. It sets
     * each Speaker-type device as the output, so the last one found stays selected; the default
     * output device is not changed.
     */
    fun enableSpeakerOutput() {
        for (audioDevice in LinphoneManager.getCore().audioDevices) {
            if (audioDevice.type == AudioDevice.Type.Speaker) LinphoneManager.getCore()
                .setOutputAudioDevice(audioDevice)
        }
    }

    /**
     * Each call replaces echoDialog with a new dialog. It has no buttons wired here and ignores
     * outside taps, so handleEchoCalibrationStatus is what dismisses it.
     */
    private fun showEchoPerformingDialog() {
        echoDialog = Dialog(requireContext(), android.R.style.Theme_Dialog)
        echoDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        echoDialog!!.setContentView(R.layout.echo_performing_dialog)
        echoDialog!!.setCanceledOnTouchOutside(false)
        echoDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        echoDialog!!.show()
    }

    /**
     * Added in startEchoCalibration and removed in handleEchoCalibrationStatus. InProgress only
     * ensures that a progress dialog exists, and every other status ends the run.
     */
    private var coreListener: CoreListenerStub = object : CoreListenerStub() {
        override fun onEcCalibrationResult(core: Core, status: EcCalibratorStatus, delayMs: Int) {
            if (status === EcCalibratorStatus.InProgress) {
                if (echoDialog == null) showEchoPerformingDialog()
            } else {
                handleEchoCalibrationStatus(status, delayMs)
            }
        }
    }

    private fun getPreferenceXml(): Int = R.xml.call_preferences

    /**
     * Several listeners apply the value themselves and return false, which tells the preference
     * library not to store newValue. Listeners returning true let it store newValue. videoUiSwitch
     * and callForwardSwitch return the Boolean the view model gives back.
     */
    private fun bindPreferences() {

        // Called again after setValueIndex below so the summary reflects the restored index.
        updateCallRateSummary()
        callForwardEdit?.setVisible(false)
        videoUiSwitch?.setOnPreferenceChangeListener { _, newValue -> viewModel.setH264Enabled(newValue as Boolean) }


        // Returns false, so the typed text is not stored by the library. The text shown afterwards
        // comes from the getCallForwardNumber observer.
        callForwardEdit?.setOnPreferenceChangeListener { _, newValue ->
            viewModel.applyForwardNumber("$newValue"); false
        }

        callForwardSwitch?.setOnPreferenceChangeListener { _, newValue ->

            viewModel.applyCallForwardNumber(newValue as Boolean, callForwardEdit?.text)
        }

        autoAnswerSwitch?.setOnPreferenceChangeListener { _, newValue ->
            autoAnswerSwitch?.setChecked(newValue as Boolean); false
        }

        // Requires the history size preference to exist, because the !! throws otherwise. The
        // value is set and the summary refreshed by hand.
        historySizeList!!.setOnPreferenceChangeListener { _, newValue ->
            historySizeList?.setValue(newValue as String); updateHistorySizeSummary(); false
        }

        // The entry value is parsed as an Int for setCodecEnabled, for example "2" becomes 2. A
        // non-numeric value throws NumberFormatException.
        callRateList?.setOnPreferenceChangeListener { _, newValue ->
            callRateList?.setValue("$newValue"); viewModel.setCodecEnabled(Integer.parseInt("$newValue")); false
        }

        // The index comes from an Int stored under pref_call_rate with default 1, or is 0 when the
        // device forces the default rate. For example, a stored 2 selects the third entry.
        callRateList?.setValueIndex(if (DeviceFeatures.forceDefaultCallRate()) 0 else PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt(requireActivity().getString(R.string.pref_call_rate), 1))
        updateCallRateSummary()

        pstnRingtoneList?.setOnPreferenceChangeListener { _, newValue ->
            pstnRingtoneList?.setValue("$newValue"); updatePstnRingtoneSummary();

            // onPause stops this preview.
            viewModel.playRingtonePreview(); false
        }
        // Same pattern with default index 0 for the PSTN ringtone list.
        pstnRingtoneList?.setValueIndex(PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt(requireActivity().getString(R.string.pref_pstn_ringtone), 0))

        updatePstnRingtoneSummary()

        updateHistorySizeSummary()

        // Opens PickupGroupSelectionActivity and returns false, so the click is not reported to
        // the preference as handled.
        pickupGroup?.setOnPreferenceClickListener {
            startActivity(Intent(activity, PickupGroupSelectionActivity::class.java));
            false
        }

        // The switch flips at once and the DND snackbar appears, while RootApplication applies the
        // change. updateDndUi later hides the snackbar and re-reads the stored state when the
        // broadcast arrives. The cast throws if the fragment is detached.
        dndSwitch?.setOnPreferenceChangeListener { _, newValue ->
            dndSwitch?.setChecked((newValue as Boolean)); showDndLoading(true);(activity?.application as RootApplication).setDoNotDisturb(newValue as Boolean)
            false
        }

        // Headset call control is switched on or off in LinphoneManager immediately, and the
        // checked state is set by hand.
        headsetControlSwitch?.setOnPreferenceChangeListener {
            _, newValue ->
            headsetControlSwitch?.setChecked((newValue as Boolean))
            if (newValue as Boolean) {
                LinphoneManager.getInstance().enableHeadsetCallControl()
            } else {
                LinphoneManager.getInstance().disableHeadsetCallControl()
            }
            false
        }



        // Turning the switch on returns false, so it stays unchecked until a Done or DoneNoEcho
        // result calls setSoftwareEchoEnabled(true). Turning it off disables core echo
        // cancellation, hides the start row and returns true so the library stores the unchecked
        // state.
        softwareEchoSwitch?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean) {
                if (PermissionChecker.hasPermission(activity, 3)) {
                    showEchoCalibrationDialog()
                } else {
                    val permissionsFragment = PermissionsFragment.newInstance()
                    // commitNow attaches the headless fragment synchronously, so the
                    // requestPermission call on the next line runs on an attached fragment.
                    childFragmentManager.beginTransaction().add(permissionsFragment, PermissionsFragment.fragmentTag).commitNow()
                    // Uses the same request code that hasPermission checks above.
                    permissionsFragment.requestPermission(3, null)
                }
                false
            }
            else {
                val core = LinphoneManager.getCoreSafely()
                if (core != null) {
                    core.isEchoCancellationEnabled = false
                    AppUtils.setEchoCalibration(context, true)
                }
                startEchoCalibrationPref?.setVisible(false)
                true
            }
        }


        callAnnouncementSwitch?.setOnPreferenceChangeListener { _, newValue ->
            callAnnouncementSwitch?.setChecked((newValue as Boolean))
            false
        }


        // Lets calibration be run again while software echo is on, using the same permission flow
        // as the switch.
        startEchoCalibrationPref?.setOnPreferenceClickListener {
            if (PermissionChecker.hasPermission(activity, 3)) {
                showEchoCalibrationDialog()
            } else {
                val permissionsFragment = PermissionsFragment.newInstance()
                childFragmentManager.beginTransaction().add(permissionsFragment, PermissionsFragment.fragmentTag).commitNow()
                permissionsFragment.requestPermission(3, null)
            }
            false
        }

        // Forwards the new state to setPresenceDnd and returns true so the library stores the
        // checked state.
        callWaitingSwitch?.setOnPreferenceChangeListener { _, newValue ->

            viewModel.setPresenceDnd(newValue as Boolean)

            true
        }


        // Unsupported devices hide both rows whatever the stored switch state. Supported devices
        // show the start row only when the switch is checked.
        if (DeviceFeatures.isSoftwareEchoCancellationSupported(this.requireContext())) {
            softwareEchoSwitch?.setVisible(true)
            startEchoCalibrationPref?.setVisible(softwareEchoSwitch?.isChecked == true)
        } else {
            softwareEchoSwitch?.setVisible(false)
            startEchoCalibrationPref?.setVisible(false)
        }


    }

    fun updatePstnRingtoneSummary() {
        pstnRingtoneList?.setSummary(pstnRingtoneList?.entry)

    }

    private fun updateHistorySizeSummary() {
        historySizeList?.setSummary(historySizeList?.entry)
    }

    /**
     * Built on the first call against requireView, so it must run while the view exists, and later
     * calls only show or dismiss it. A ProgressBar is appended next to the message. The lint
     * suppression covers the use of SnackbarLayout.
     */
    @SuppressLint("RestrictedApi")
    private fun showCallForwardLoading(show: Boolean) {
        if (callForwardSnackbar == null) {
            callForwardSnackbar = Snackbar
                .make(this.requireView(), R.string.call_forward_loading_msg, Snackbar.LENGTH_INDEFINITE)
            val snackLayout = callForwardSnackbar?.view as Snackbar.SnackbarLayout

            val progressBar = ProgressBar(this.activity)
            snackLayout.addView(progressBar)
        }

        if (show) {
            callForwardSnackbar?.show()
        } else {
            callForwardSnackbar?.dismiss()
        }
    }

    /**
     * Same build-once pattern as showCallForwardLoading, with the migration guard below.
     */
    @SuppressLint("RestrictedApi")
    private fun showScheduleLoading(show: Boolean) {
        if (scheduleSnackbar == null) {
            scheduleSnackbar = Snackbar
                .make(this.requireView(), R.string.loading_schedule_please_wait, Snackbar.LENGTH_INDEFINITE)
            val snackLayout = scheduleSnackbar?.view as Snackbar.SnackbarLayout

            val progressBar = ProgressBar(this.activity)
            snackLayout.addView(progressBar)
        }

        // Held back while a message migration runs. value!! throws if the migration state is null.
        if (show && !MessageMigration.migrationRunning.value!!) {
            scheduleSnackbar?.show()
        } else {
            scheduleSnackbar?.dismiss()
        }
    }

    /**
     * Shown by the DND switch listener and hidden by updateDndUi when the DND broadcast arrives.
     */
    @SuppressLint("RestrictedApi")
    fun showDndLoading(show: Boolean) {
        if (dndSnackbar == null) {
            dndSnackbar = Snackbar
                .make(this.requireView(), R.string.dnd_updating_please_wait, Snackbar.LENGTH_INDEFINITE)
            val snackLayout = dndSnackbar?.view as Snackbar.SnackbarLayout

            val progressBar = ProgressBar(this.activity)
            snackLayout.addView(progressBar)
        }

        if (show) {
            dndSnackbar?.show()
        } else {
            dndSnackbar?.dismiss()
        }
    }

    /**
     * Same pattern as the schedule snackbar, including the requirement that the migration state is
     * non-null.
     */
    @SuppressLint("RestrictedApi")
    fun showPresenceLoading(show: Boolean) {
        if (presenceSnackbar == null) {
            presenceSnackbar = Snackbar
                .make(this.requireView(), R.string.loading_presence, Snackbar.LENGTH_INDEFINITE)
            val snackLayout = presenceSnackbar?.view as Snackbar.SnackbarLayout

            val progressBar = ProgressBar(this.activity)
            snackLayout.addView(progressBar)
        }

        if (show && !MessageMigration.migrationRunning.value!!) {
            presenceSnackbar?.show()
        } else {
            presenceSnackbar?.dismiss()
        }
    }

    /**
     * Reached from coreListener for every status except InProgress, so its InProgress branch only
     * logs. With no core, nothing here runs and the listener stays attached.
     */
    fun handleEchoCalibrationStatus(status: EcCalibratorStatus, delayMs: Int) {
        Timber.i("Echo Calibration Finished")
        val core = LinphoneManager.getCoreSafely()
        if (core != null) {
            core.removeListener(coreListener)
            if (echoDialog != null) {
                echoDialog!!.dismiss()
            }
            // DoneNoEcho turns echo cancellation off and the echo limiter on, while Done turns
            // echo cancellation on. Both then check the switch and show the done dialog.
            if (status === EcCalibratorStatus.DoneNoEcho) {
                Timber.i("EchoCalibration Status : Done NoEcho")
                core.isEchoCancellationEnabled = false
                core.setEchoLimiterEnabled(true)
                setSoftwareEchoEnabled(true)
                showEchoDoneDialog()
            } else if (status === EcCalibratorStatus.Done) {
                Timber.i("EchoCalibration Status : Done with delay %s ms", delayMs)
                core.isEchoCancellationEnabled = true
                setSoftwareEchoEnabled(true)
                showEchoDoneDialog()
            } else if (status === EcCalibratorStatus.Failed) {
                Timber.i("EchoCalibration Status : Failed")
                showEchoFailDialog()
                setSoftwareEchoEnabled(false)
            } else if (status === EcCalibratorStatus.InProgress) {
                Timber.i("EchoCalibration Status : InProgress")
            }
            // Runs for every status. A retry from the fail dialog goes straight to
            // startEchoCalibration, which forces the speaker again without saving devices anew, so
            // the next restore uses the same saved pair.
            restoreAudioDevices()
        }
    }


    /**
     * Continue starts another calibration run, and Cancel sets the echo-calibration flag and shows
     * the cancel snackbar. The switch has already been unchecked by the Failed branch.
     */
    private fun showEchoFailDialog() {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.echo_calibration_fail_dialog)
        dialog.setCanceledOnTouchOutside(false)
        val btnContinue = dialog.findViewById<Button>(R.id.btnContinue)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        btnContinue.setOnClickListener {
            startEchoCalibration()
            dialog.dismiss()
        }
        btnCancel.setOnClickListener {
            AppUtils.setEchoCalibration(requireContext(), true)
            dialog.dismiss()
            showEchoCancelSnackbar()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Releases the ringtone player, which goes further than the stop in onPause, and unregisters
     * the receiver. requireContext still works here because the fragment is still attached while
     * its view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.releaseRingtone()
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        localBroadcastManager.unregisterReceiver(dndReceiver)
    }

    /**
     * Keeps a strong reference to the fragment for as long as it is registered, which lasts until
     * onDestroyView.
     */
    class DndStatusReceiver(private val fragment: CallSettingFragment) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The action must match the IntentFilter registered in onViewCreated.
            if (intent.action != null && intent.action == "com.welsanor.frsiplibrary.application.frsipapplication.DND_UPDATE_BROADCAST") {
                fragment.updateDndUi()
                Timber.d("DNDUpdateReceiver: onReceive")
            }
        }


    }
}
