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

import androidx.preference.SwitchPreference
import androidx.preference.c

import com.welsanor.call.LinphoneManager
import com.welsanor.messaging.v2.migration.MessageMigration
import com.welsanor.settings.pickupgroup.PickupGroupSelectionActivity
import com.welsanor.settings.preference.DialogListPreference
import com.welsanor.settings.preference.EditDialogPreference
import com.welsanor.settings.preference.NormalPreference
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
import unnamed.bv4
import unnamed.zj2

class CallSettingFragment(val viewModel: RootSettingsViewModel) : c() {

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
    private var callForwardSnackbar: Snackbar? = null
    private var scheduleSnackbar: Snackbar? = null
    private var dndSnackbar: Snackbar? = null
    private var presenceSnackbar: Snackbar? = null
    private lateinit var dndReceiver: DndStatusReceiver
    private var previousOutputDevice: AudioDevice? = null
    private var previousDefaultDevice: AudioDevice? = null

    override fun F6() {
        super.F6()
        viewModel.stopRingtone()
    }

    fun updateDndUi() {
        bv4.a("Update DND UI")
        // The DND listener in bindPreferences shows this snackbar, and it stays up until a DND
        // broadcast reaches this method.
        showDndLoading(false)
        // The value is read from the default shared preferences under the same key the DND switch
        // uses, so the switch follows whatever was stored by the time the broadcast arrived.
        val dndEnabled = androidx.preference.e.b(t7()).getBoolean(M5(R.string.pref_dnd), false)
        dndSwitch?.U0(dndEnabled)
    }

    fun setSoftwareEchoEnabled(isEnabled: Boolean) {
        run {
            // The echo calibration flag is set to true on every call, whether isEnabled is true or
            // false.
            AppUtils.setEchoCalibration(t7(), true)
            AppUtils.setSoftwareEchoCalibration(t7(), isEnabled)
            softwareEchoSwitch?.U0(isEnabled)
            // T0 is read only after U0(isEnabled) has run, so the start-calibration preference is
            // driven by the switch after this update.
            startEchoCalibrationPref?.N0(softwareEchoSwitch?.T0() == true)
        }
    }

    fun bindLiveData() {
        // Each observer unwraps with !!, so a null value from any of these sources throws.
        viewModel.getPttDefaultControls().j(S5()) { vibrateSwitch?.N0(it!!) }
        viewModel.getPttBluetoothEnabled().j(S5()) { videoUiSwitch?.N0(it!!) }
        viewModel.getPttBluetoothDnd().j(S5()) { historySizeList?.N0(it!!) }
        viewModel.getPttVisible().j(S5()) { callRateList?.N0(it!!) }
        viewModel.getPttAllowed().j(S5()) { callForwardSwitch?.N0(it!!) }
        // These two are computed once per call to bindLiveData and are not observed.
        pstnRingtoneList?.N0(AppUtils.isLoginVersionAtLeast533(j5()))
        callWaitingSwitch?.N0(AppUtils.isServerVersionAtLeast533(j5()))
    }

    override fun K6() {
        super.K6()

        updateCallForwardVisibility()
    }

    override fun O6(view: View, savedInstanceState: Bundle?) {

        // The LiveData observers are attached and a refresh is requested before super.O6 and
        // bindPreferences run.
        bindLiveData()

        viewModel.refreshControls()

        super.O6(view, savedInstanceState)

        bindPreferences()
        viewModel.getErrorMessage().j(S5()) {
            if (!it.isNullOrEmpty()) {
                Toast.makeText(c5_2(), it, Toast.LENGTH_SHORT).show()
                // Resetting to "" stops the same message from showing again. The isNullOrEmpty
                // check lets that reset pass without a toast.
                viewModel.errorMessage.q("")
            }
        }

        viewModel.emptyNumberError.j(S5()) {
            if (it!!) {
                callForwardEdit?.showEditDialog()
                // Reset to false so the edit dialog opens once per error, not on every
                // re-observation.
                viewModel.emptyNumberError.q(false)
            }
        }

        // Both the updating and the loading source drive the same snackbar, so whichever emits
        // last decides whether it is shown.
        viewModel.getForwardUpdating().j(S5()) {
            it?.let { showCallForwardLoading(it) }
        }

        viewModel.getForwardLoading().j(S5()) {
            it?.let { showCallForwardLoading(it) }
        }

        viewModel.getForwardVisible().j(S5()) {
            it?.let { showScheduleLoading(it) }
        }

        viewModel.getCallForwardEnabled().j(S5()) {
            if (it!!) {
                updateCallRateSummary()
                // Reset so the summary refresh happens once per true emission.
                viewModel.callForwardEnabled.q(false)
            }
        }

        viewModel.getMobileNumberValid().j(S5()) {
            callForwardEdit?.z0(it!!)
        }

        viewModel.getCallForwardNumber().j(S5()) {
            // An empty number clears both call forward fields. A null value throws because of !!.
            if (it!!.isEmpty()) {
                clearCallForwardFields()
            } else {
                applyCallForwardNumber(it)
            }
        }

        // Registered here and unregistered in w6. Because dndReceiver is lateinit, w6 throws
        // UninitializedPropertyAccessException if this line has not run.
        dndReceiver = DndStatusReceiver(this)
        val localBroadcastManager = zj2.b(t7())
        localBroadcastManager.c(dndReceiver,
            IntentFilter("com.welsanor.frsiplibrary.application.frsipapplication.DND_UPDATE_BROADCAST"))

        viewModel.getLoading().j(S5()) {
            it?.let { showPresenceLoading(it) }
        }

    }

    private fun clearCallForwardFields() {
        callForwardSwitch?.J0("")
        callForwardEdit?.b1("")
    }

    private fun applyCallForwardNumber(number: String) {
        callForwardEdit?.M0(N5(R.string.forward_to, number))
        callForwardEdit?.b1(number)
        // The switch summary and the edit field are both filled from the number the view model
        // reports. User input reaches this point only through that observer.
        callForwardSwitch?.U0(true)
        callForwardSwitch?.J0(N5(R.string.forward_to, number))
        callForwardEdit?.N0(false)
        viewModel.getPttDndEnabled().q(false)
    }

    override fun e8(savedInstanceState: Bundle?, rootKey: String?) {
        W7(getPreferenceXml())
    }

    override fun p6(savedInstanceState: Bundle?) {
        super.p6(savedInstanceState)
        videoUiSwitch = M2(M5(R.string.pref_enable_disable_video_ui)) as SwitchPreference?
        vibrateSwitch = M2(M5(R.string.pref_vibrate_for_call)) as SwitchPreference?
        callForwardSwitch = M2("preference_call_forward") as SwitchPreference?
        callForwardEdit = M2("preference_call_forward_edit") as EditDialogPreference?
        pickupGroup = M2("preference_pickup_group") as NormalPreference?
        autoAnswerSwitch = M2(M5(R.string.pref_auto_answer)) as SwitchPreference?
        historySizeList = M2(M5(R.string.pref_default_history_list_size)) as DialogListPreference?
        callRateList = M2(M5(R.string.pref_call_rate)) as DialogListPreference?
        pstnRingtoneList = M2(M5(R.string.pref_pstn_ringtone)) as DialogListPreference?
        dndSwitch = M2(M5(R.string.pref_dnd)) as SwitchPreference?
        softwareEchoSwitch = M2("softwareEchoCalibration") as SwitchPreference?
        startEchoCalibrationPref = M2("preference_start_echo_calibration") as NormalPreference?
        callWaitingSwitch = M2("pref_call_waiting") as SwitchPreference?
        headsetControlSwitch = M2(M5(R.string.pref_headset_call_control)) as SwitchPreference?
        callAnnouncementSwitch = M2(M5(R.string.pref_call_announcement)) as SwitchPreference?
    }

    fun updateCallForwardVisibility() {

        callForwardSwitch?.let {

            // N0 receives true only when a scan is in progress and call forward is reported as
            // supported. K6 repeats this check every time it runs.
            val canScan = RootLoginActivity.scanInProgress && CallForwardSupport.isSupported(s7())

            it.N0(canScan)
        }
    }

    private fun showEchoDoneDialog() {
        val dialog = Dialog(t7(), android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.echo_calibration_done_dialog)
        dialog.setCanceledOnTouchOutside(true)
        val cancel = dialog.findViewById<Button>(R.id.btnCancel)
        cancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    private var echoDialog: Dialog? = null

    val echoDialogOrNull: Dialog? get() = echoDialog

    private fun showEchoCancelSnackbar() {
        AppUtils.setEchoCalibration(t7(), true)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        val sLayout = s7()
        // The message is empty because all text comes from the inflated custom view added below.
        val snackbar = Snackbar.l0(sLayout.findViewById<View>(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE)
        val snackbarLayout = snackbar.H() as Snackbar.SnackbarLayout
        val snackbarParams = snackbarLayout.layoutParams as FrameLayout.LayoutParams
        // Padding is zeroed so the custom view fills the snackbar layout.
        snackbarLayout.setPadding(0, 0, 0, 0)
        snackbarLayout.layoutParams = snackbarParams
        val snackView = u5().inflate(R.layout.echo_cancel_snackbar, null)
        val textView = snackView.findViewById<TextView>(R.id.message_text_view)
        textView.setText(R.string.echo_dismiss_text)
        val dismissBtn = snackView.findViewById<TextView>(R.id.dismiss)
        // The snackbar is indefinite, so it stays until the dismiss button is tapped. A new one is
        // built on every call.
        dismissBtn.setOnClickListener { snackbar.x() }
        snackbarLayout.addView(snackView, lp)
        snackbar.Y()
    }

    private fun restoreAudioDevices() {
        val core = LinphoneManager.getCoreSafely()
        if (core != null) {
            // Both values are null if showEchoCalibrationDialog never saved them. Nothing is
            // restored when the core is unavailable.
            core.setOutputAudioDevice(previousOutputDevice)
            core.setDefaultOutputAudioDevice(previousDefaultDevice)
        }
    }

    fun showEchoCalibrationDialog() {

        val core = LinphoneManager.getCoreSafely()
        if (core != null) {
            bv4.c("is Echo Cancellation Already Enabled : %s", core.isEchoCancellationEnabled)

            val extendedAudioDevices = core.extendedAudioDevices
            // Remember the current devices so they can be restored after calibration
            previousOutputDevice = core.outputAudioDevice
            previousDefaultDevice = core.defaultOutputAudioDevice
            // Every Speaker device found is applied in turn, so the last one in the list wins.
            for (audioDevice in extendedAudioDevices) {
                if (audioDevice.type == AudioDevice.Type.Speaker) {
                    core.outputAudioDevice = audioDevice
                    core.setDefaultOutputAudioDevice(audioDevice)

                }
            }
        }
        // The dialog is shown even without a core. In that case the saved devices keep their
        // values from any earlier call.
        val dialog = Dialog(t7(), android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.echo_calibration_dialog)
        dialog.setCanceledOnTouchOutside(false)
        val btnContinue = dialog.findViewById<Button>(R.id.btnContinue)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        btnContinue.setOnClickListener {
            // The audio devices are not restored here. handleEchoCalibrationStatus restores them
            // once a result arrives.
            startEchoCalibration()
            dialog.dismiss()
        }
        btnCancel.setOnClickListener {
            AppUtils.setEchoCalibration(t7(), true)
            showEchoCancelSnackbar()
            dialog.dismiss()
            restoreAudioDevices()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    private fun updateCallRateSummary() {
        callRateList?.J0(callRateList?.b1())
    }


    private fun startEchoCalibration() {
        val core = LinphoneManager.getCoreSafely()
        if (core != null) {
            enableSpeakerOutput()
            // The listener is added before calibration starts so no result is missed.
            // handleEchoCalibrationStatus removes it.
            core.addListener(coreListener)
            showEchoPerformingDialog()
            bv4.c("Calibrating Echo Canceller")
            core.startEchoCancellerCalibration()
        }
    }

    fun enableSpeakerOutput() {
        // Only the output device changes here. The default output device keeps whatever
        // showEchoCalibrationDialog set.
        for (audioDevice in LinphoneManager.getCore().audioDevices) {
            if (audioDevice.type == AudioDevice.Type.Speaker) LinphoneManager.getCore()
                .setOutputAudioDevice(audioDevice)
        }
    }

    private fun showEchoPerformingDialog() {
        echoDialog = Dialog(t7(), android.R.style.Theme_Dialog)
        echoDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        echoDialog!!.setContentView(R.layout.echo_performing_dialog)
        echoDialog!!.setCanceledOnTouchOutside(false)
        echoDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        echoDialog!!.show()
    }

    private var coreListener: CoreListenerStub = object : CoreListenerStub() {
        override fun onEcCalibrationResult(core: Core, status: EcCalibratorStatus, delayMs: Int) {
            if (status === EcCalibratorStatus.InProgress) {
                // echoDialog is assigned only in showEchoPerformingDialog and never set back to
                // null. So this check is true only before the first performing dialog of this
                // fragment instance.
                if (echoDialog == null) showEchoPerformingDialog()
            } else {
                handleEchoCalibrationStatus(status, delayMs)
            }
        }
    }

    private fun getPreferenceXml(): Int = R.xml.call_preferences

    private fun bindPreferences() {

        // Called again after i1 below so the summary reflects the restored index.
        updateCallRateSummary()
        callForwardEdit?.N0(false)
        videoUiSwitch?.G0 { _, newValue -> viewModel.setH264Enabled(newValue as Boolean) }


        // Always returns false. The field is updated later through the getCallForwardNumber
        // observer once the view model accepts the number.
        callForwardEdit?.G0 { _, newValue ->
            viewModel.applyForwardNumber("$newValue"); false
        }

        callForwardSwitch?.G0 { _, newValue ->

            viewModel.applyCallForwardNumber(newValue as Boolean, callForwardEdit?.a1())
        }

        autoAnswerSwitch?.G0 { _, newValue ->
            autoAnswerSwitch?.U0(newValue as Boolean); false
        }

        // Unlike the other preferences, a missing history size preference throws here because of
        // !!.
        historySizeList!!.G0 { _, newValue ->
            historySizeList?.h1(newValue as String); updateHistorySizeSummary(); false
        }

        // Integer.parseInt throws NumberFormatException if the chosen value is not numeric.
        callRateList?.G0 { _, newValue ->
            callRateList?.h1("$newValue"); viewModel.setCodecEnabled(Integer.parseInt("$newValue")); false
        }

        // When the device forces the default call rate, index 0 is used and any stored value is
        // ignored. Otherwise the stored value is used, defaulting to 1.
        callRateList?.i1(if (DeviceFeatures.forceDefaultCallRate()) 0 else androidx.preference.e.b(t7()).getInt(s7().getString(R.string.pref_call_rate), 1))
        updateCallRateSummary()

        pstnRingtoneList?.G0 { _, newValue ->
            pstnRingtoneList?.h1("$newValue"); updatePstnRingtoneSummary();

            // F6 stops this preview.
            viewModel.playRingtonePreview(); false
        }
        pstnRingtoneList?.i1(androidx.preference.e.b(t7()).getInt(s7().getString(R.string.pref_pstn_ringtone), 0))

        updatePstnRingtoneSummary()

        updateHistorySizeSummary()

        pickupGroup?.H0 {
            R7(Intent(c5_2(), PickupGroupSelectionActivity::class.java));
            false
        }

        // The loading snackbar is hidden in updateDndUi when the DND broadcast arrives.
        dndSwitch?.G0 { _, newValue ->
            dndSwitch?.U0((newValue as Boolean)); showDndLoading(true);(c5_2()?.application as RootApplication).setDoNotDisturb(newValue)
            false
        }

        headsetControlSwitch?.G0 {
            _, newValue ->
            headsetControlSwitch?.U0((newValue as Boolean))
            if (newValue) {
                LinphoneManager.getInstance().enableHeadsetCallControl()
            } else {
                LinphoneManager.getInstance().disableHeadsetCallControl()
            }
            false
        }



        // In the on branch the lambda returns false. The switch is updated later through
        // setSoftwareEchoEnabled, once calibration reports a result.
        softwareEchoSwitch?.G0 { _, newValue ->
            if (newValue as Boolean) {
                if (PermissionChecker.isPermissionGranted(c5_2(), 3)) {
                    showEchoCalibrationDialog()
                } else {
                    val permissionsFragment = PermissionsFragment.newInstance()
                    i5().n().f(permissionsFragment, PermissionsFragment.getFragmentTag()).m()
                    // Uses the same request code that isPermissionGranted checks above.
                    permissionsFragment.requestPermission(3, null)
                }
                false
            }
            else {
                val core = LinphoneManager.getCoreSafely()
                if (core != null) {
                    // Turning the feature off also hides the start-calibration preference and
                    // returns true, unlike the on branch.
                    core.isEchoCancellationEnabled = false
                    AppUtils.setEchoCalibration(j5(), true)
                }
                startEchoCalibrationPref?.N0(false)
                true
            }
        }


        callAnnouncementSwitch?.G0 { _, newValue ->
            callAnnouncementSwitch?.U0((newValue as Boolean))
            false
        }


        startEchoCalibrationPref?.H0 {
            if (PermissionChecker.isPermissionGranted(c5_2(), 3)) {
                showEchoCalibrationDialog()
            } else {
                val permissionsFragment = PermissionsFragment.newInstance()
                i5().n().f(permissionsFragment, PermissionsFragment.getFragmentTag()).m()
                permissionsFragment.requestPermission(3, null)
            }
            false
        }

        callWaitingSwitch?.G0 { _, newValue ->

            viewModel.setPresenceDnd(newValue as Boolean)

            true
        }


        // When software echo cancellation is unsupported, both preferences get false whatever the
        // stored switch state.
        if (DeviceFeatures.isSoftwareEchoCancellationSupported(this.t7())) {
            softwareEchoSwitch?.N0(true)
            startEchoCalibrationPref?.N0(softwareEchoSwitch?.T0() == true)
        } else {
            softwareEchoSwitch?.N0(false)
            startEchoCalibrationPref?.N0(false)
        }


    }

    fun updatePstnRingtoneSummary() {
        pstnRingtoneList?.J0(pstnRingtoneList?.b1())

    }

    private fun updateHistorySizeSummary() {
        historySizeList?.J0(historySizeList?.b1())
    }

    @SuppressLint("RestrictedApi")
    private fun showCallForwardLoading(show: Boolean) {
        // Created once and then reused. Later calls only show or hide it.
        if (callForwardSnackbar == null) {
            callForwardSnackbar = Snackbar
                .k0(this.u7(), R.string.call_forward_loading_msg, Snackbar.LENGTH_INDEFINITE)
            val snackLayout = callForwardSnackbar?.H() as Snackbar.SnackbarLayout

            val progressBar = ProgressBar(this.c5_2())
            snackLayout.addView(progressBar)
        }

        if (show) {
            callForwardSnackbar?.Y()
        } else {
            callForwardSnackbar?.x()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showScheduleLoading(show: Boolean) {
        if (scheduleSnackbar == null) {
            scheduleSnackbar = Snackbar
                .k0(this.u7(), R.string.loading_schedule_please_wait, Snackbar.LENGTH_INDEFINITE)
            val snackLayout = scheduleSnackbar?.H() as Snackbar.SnackbarLayout

            val progressBar = ProgressBar(this.c5_2())
            snackLayout.addView(progressBar)
        }

        // Held back while a message migration runs. f()!! throws if the migration state is null.
        if (show && !MessageMigration.getMigrationRunning().f()!!) {
            scheduleSnackbar?.Y()
        } else {
            scheduleSnackbar?.x()
        }
    }

    @SuppressLint("RestrictedApi")
    fun showDndLoading(show: Boolean) {
        if (dndSnackbar == null) {
            dndSnackbar = Snackbar
                .k0(this.u7(), R.string.dnd_updating_please_wait, Snackbar.LENGTH_INDEFINITE)
            val snackLayout = dndSnackbar?.H() as Snackbar.SnackbarLayout

            val progressBar = ProgressBar(this.c5_2())
            snackLayout.addView(progressBar)
        }

        if (show) {
            dndSnackbar?.Y()
        } else {
            dndSnackbar?.x()
        }
    }

    @SuppressLint("RestrictedApi")
    fun showPresenceLoading(show: Boolean) {
        if (presenceSnackbar == null) {
            presenceSnackbar = Snackbar
                .k0(this.u7(), R.string.loading_presence, Snackbar.LENGTH_INDEFINITE)
            val snackLayout = presenceSnackbar?.H() as Snackbar.SnackbarLayout

            val progressBar = ProgressBar(this.c5_2())
            snackLayout.addView(progressBar)
        }

        if (show && !MessageMigration.getMigrationRunning().f()!!) {
            presenceSnackbar?.Y()
        } else {
            presenceSnackbar?.x()
        }
    }

    fun handleEchoCalibrationStatus(status: EcCalibratorStatus, delayMs: Int) {
        bv4.c("Echo Calibration Finished")
        val core = LinphoneManager.getCoreSafely()
        if (core != null) {
            // The listener is removed on every result, so retrying from the fail dialog adds it
            // again in startEchoCalibration.
            core.removeListener(coreListener)
            if (echoDialog != null) {
                echoDialog!!.dismiss()
            }
            if (status === EcCalibratorStatus.DoneNoEcho) {
                bv4.c("EchoCalibration Status : Done NoEcho")
                core.isEchoCancellationEnabled = false
                core.setEchoLimiterEnabled(true)
                // Every outcome goes through setSoftwareEchoEnabled, which always sets the echo
                // calibration flag to true.
                setSoftwareEchoEnabled(true)
                showEchoDoneDialog()
            } else if (status === EcCalibratorStatus.Done) {
                bv4.c("EchoCalibration Status : Done with delay %s ms", delayMs)
                core.isEchoCancellationEnabled = true
                setSoftwareEchoEnabled(true)
                showEchoDoneDialog()
            } else if (status === EcCalibratorStatus.Failed) {
                bv4.c("EchoCalibration Status : Failed")
                showEchoFailDialog()
                setSoftwareEchoEnabled(false)
            } else if (status === EcCalibratorStatus.InProgress) {
                bv4.c("EchoCalibration Status : InProgress")
            }
            // Runs for every status, but only when a core exists. Without a core, the performing
            // dialog is not dismissed either.
            restoreAudioDevices()
        }
    }


    private fun showEchoFailDialog() {
        val dialog = Dialog(t7(), android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.echo_calibration_fail_dialog)
        dialog.setCanceledOnTouchOutside(false)
        val btnContinue = dialog.findViewById<Button>(R.id.btnContinue)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        btnContinue.setOnClickListener {
            // A retry does not save the devices again, so the later restore uses the values from
            // the first showEchoCalibrationDialog.
            startEchoCalibration()
            dialog.dismiss()
        }
        btnCancel.setOnClickListener {
            AppUtils.setEchoCalibration(t7(), true)
            dialog.dismiss()
            showEchoCancelSnackbar()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    override fun w6() {
        super.w6()
        val localBroadcastManager = zj2.b(t7())
        localBroadcastManager.e(dndReceiver)
    }

    class DndStatusReceiver(private val fragment: CallSettingFragment) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The action must match the IntentFilter registered in O6.
            if (intent.action != null && intent.action == "com.welsanor.frsiplibrary.application.frsipapplication.DND_UPDATE_BROADCAST") {
                fragment.updateDndUi()
                bv4.a("DNDUpdateReceiver: onReceive")
            }
        }


    }
}
