/*
 * Builds and places outgoing calls, acquiring and registering a temporary SIP account when the app
 * runs with SIP. prepareCall runs checkCellular, which asks for mobile data permission. Once it is
 * granted, checkAccount either fails early, asks PrepareCall for an account through
 * AccountAcquireCallback, or hands the number to CallStarter.callNumber. After the account is
 * acquired, chooseCallType or dialOrRegister picks a call type, registers the stored credentials
 * if there are any, and then runs dial. dial resolves the destination through Callback and passes
 * it to showCellularWarning, which cleans up the number and starts the call service or the
 * presence screen. The instance fields carry the credentials and the listeners between these
 * asynchronous steps, and the companion CallStarter holds the static entry points used elsewhere.
 */
package com.welsanor.call.maker

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast

import com.welsanor.call.CallManager
import com.welsanor.call.CoreListeners.CallStateListener
import com.welsanor.call.CoreListeners.RegistrationListener
import com.welsanor.call.LinphoneManager
import com.welsanor.call.R
import com.welsanor.call.custom.views.AddressText
import com.welsanor.healthcare.activities.GetPresenceActivity
import com.welsanor.frsiplibrary.network.PrepareCall
import com.welsanor.frsiplibrary.profile.Profile

import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.linphone.core.Call
import org.linphone.core.CoreException
import org.linphone.core.ProxyConfig
import org.linphone.core.RegistrationState

import unnamed.AppUtils
import unnamed.CallUtils
import unnamed.DeviceFeatures
import unnamed.Logger2
import androidx.core.view.children
import unnamed.PermissionRequester
import unnamed.ServiceDeskNumbers

/**
 * Prepares and places an outgoing call, acquiring and registering a SIP account when needed.
 */
class CallMaker(
        private val activity: Activity,
        private val remoteAddress: String?,
        private val groupId: String?,
        private val server: String,
        private val displayName: String,
        private val callback: CallMaker.Callback,
        private val context: Context,
        private val view: View?
) {
    private val tag = "CallMaker"
    /**
     * Filled in by AccountAcquireCallback.onSuccess with the id that PrepareCall returned.
     */
    var accountId: String? = null
    /**
     * Credentials from account acquisition. When both are non-null, dialOrRegister registers them
     * before dialling, and dial uses username to pick out this account's call events.
     */
    private var username: String? = null
    private var password: String? = null
    /**
     * Kept in a field so the listener can detach itself once registration reaches Ok or Failed.
     */
    private var registrationListener: RegistrationListener? = null
    /**
     * Kept in a field so the listener can remove itself after the last call ends.
     */
    private var callListener: CallStateListener? = null

    /**
     * Receives the PrepareCall result. config is the default proxy config as it was when
     * checkAccount ran, and a non-null value lets success through even without credentials.
     */
    private class AccountAcquireCallback(private val config: ProxyConfig?, private val maker: CallMaker) : PrepareCall.PrepareCallback {
        override fun onError() {
            maker.callback.onCallFailed(CallMaker.FailReason.AcquireAccountFailed)
        }

        override fun onSuccess(accountId: String?, username: String?, password: String?) {
            // For example, with config null, username "a" and password null, the result counts as
            // AcquireAccountFailed, and nothing is stored.
            if (config != null || (username != null && password != null)) {
                maker.accountId = accountId
                maker.username = username
                maker.password = password
                // Group calls skip the type menu and dial with -1, so the call is treated as
                // audio.
                if (maker.groupId != null) {
                    maker.dialOrRegister(-1)
                } else {
                    maker.chooseCallType()
                }
            } else {
                maker.callback.onCallFailed(CallMaker.FailReason.AcquireAccountFailed)
            }
        }
    }

    /**
     * Reads the core's default proxy config to decide whether an account must be acquired before
     * calling.
     */
    private fun checkAccount() {
        Logger2.debug("checkAccount")
        val core = LinphoneManager.getCore()
        val config = core.defaultProxyConfig
        // Fails with NoAccount only when no default proxy config exists and the callback reports
        // that no account is required.
        if (config == null && !callback.isAccountRequired) {
            callback.onCallFailed(CallMaker.FailReason.NoAccount)
            Logger2.warn("Config is null and should not acquire account. Call failed.")
            return
        }
        // Account acquisition is asynchronous and continues in AccountAcquireCallback. Without
        // SIP, a null remoteAddress becomes "".
        if (callback.isSipEnabled) {
            PrepareCall.prepareCall(context, remoteAddress, groupId, AccountAcquireCallback(config, this))
        } else {
            CallStarter.callNumber(activity, (if (remoteAddress != null) remoteAddress else ""), displayName)
        }
    }

    /**
     * Passes the roaming and data call texts and their preference keys to PermissionRequester.
     * onGranted runs only when the permission is granted.
     */
    private fun requestMobileDataPermission(onGranted: PermissionRequester.PermissionCallback) {
        PermissionRequester.requestPermission(
                activity,
                R.string.roaming_call,
                R.string.data_call, R.string.pref_roaming_data_for_call,
                R.string.pref_mobile_data_for_call,
                onGranted
        )
    }

    private fun checkCellular() {
        Logger2.debug("checkCellular")
        // checkAccount runs only from the granted callback, so a refused permission ends the flow
        // here.
        requestMobileDataPermission { this.checkAccount() }
    }

    /**
     * Runs on the UI thread because it builds a PopupMenu. The menu is anchored on the given view,
     * or on the window's decor view when view is null.
     */
    private fun chooseCallType() {
        Logger2.debug("chooseCallType")
        activity.runOnUiThread {
            val types = callback.getCallTypes(this@CallMaker, CallManager.isVideoUiEnabled(context))
            if (types.isNotEmpty()) {
                val popup = PopupMenu(context, view ?: activity.window.decorView)
                for (item in types) {
                    // Items are added in array order, so an item's position in the menu is its
                    // call type.
                    popup.menu.add(item)
                }
                popup.setOnMenuItemClickListener { item ->
                    val menu = popup.menu
                    // The clicked item's position becomes the call type. With
                    // ActivityCallCallback, tapping the second label, video, gives 1, which
                    // isVideoCall treats as video.
                    val index = menu.children.indexOf(item)
                    dialOrRegister(index)
                    true
                }
                popup.show()
            } else {
                // An empty type list means no choice is offered, and the call goes ahead with type
                // -1.
                dialOrRegister(-1)
            }
        }
    }

    private fun dial(callType: Int) {
        Logger2.debug("dial")
        // remoteAddress takes precedence over groupId. When both are null the destination is "",
        // which fails with InvalidDestination.
        val dest = if (remoteAddress != null) {
            callback.resolveAddress(remoteAddress, callType)
        } else if (groupId != null) {
            callback.resolveGroupId(groupId, callType)
        } else {
            ""
        }
        if (dest.isEmpty()) {
            callback.onCallFailed(CallMaker.FailReason.InvalidDestination)
        } else {
            // Only positive types are passed to the callback, as Callback.isVideoCall documents,
            // so -1 and 0 always mean audio.
            val isVideoCall = if (callType > 0) callback.isVideoCall(callType) else false
            // The AddressText is never shown. It carries the number, display name and server into
            // showCellularWarning and then into the call service extras.
            val addressText = AddressText(context, null)
            addressText.displayedName = displayName
            addressText.setText(dest)
            addressText.server = server
            CallStarter.showCellularWarning(context, addressText, isVideoCall)
            // The cleanup listener is added only when an account was acquired with a username, so
            // that its temporary SIP accounts are removed after the call.
            if (username != null) {
                this.callListener = CallStateListener { call, state, message ->
                    val fromUsername = call.callLog.fromAddress.username
                    // Every call event reaches this listener, so events from calls placed by other
                    // accounts are ignored.
                    if (fromUsername != this.username) {
                        return@CallStateListener
                    }
                    if (state == Call.State.Error || state == Call.State.End) {
                        // Accounts are cleared only when no call remains. While another call is
                        // still active, the listener stays attached.
                        if (LinphoneManager.getCore().callsNb == 0) {
                            LinphoneManager.getInstance().clearAllSipAccounts()
                            LinphoneManager.removeListener(this.callListener)
                            this.callListener = null
                        }
                    }
                }
                LinphoneManager.addListener(this.callListener)
            }
        }
    }

    /**
     * Adds the account on this.server and waits for its registration before dialling. If either
     * credential is null, nothing happens and no failure is reported.
     */
    private fun registerAndDial(username: String?, password: String?, callType: Int) {
        Logger2.debug("registerAccount")
        if (username != null && password != null) {
            val config = LinphoneManager.getInstance().addAccount(username, password, this.server, true)
            if (config != null) {
                this.registrationListener = RegistrationListener { cfg, state ->
                    if (cfg != config) {
                        return@RegistrationListener
                    }
                    // Intermediate states such as progress are ignored, and the listener stays
                    // attached until the state is Ok or Failed.
                    if (state == RegistrationState.Ok) {
                            LinphoneManager.removeListener(registrationListener)
                        registrationListener = null
                            dial(callType)
                    } else if (state == RegistrationState.Failed) {
                        LinphoneManager.removeListener(registrationListener)
                        registrationListener = null
                        callback.onCallFailed(CallMaker.FailReason.RegistrationFailed)
                        LinphoneManager.getInstance().clearAllSipAccounts()
                    }
                }
                LinphoneManager.addListener(this.registrationListener)
            } else {
                // addAccount returned no config, so nothing can register.
                callback.onCallFailed(CallMaker.FailReason.RegistrationFailed)
            }
        }
    }

    /**
     * Registers first only when both credentials were stored by AccountAcquireCallback. Otherwise
     * it dials with whatever account the core already has.
     */
    private fun dialOrRegister(callType: Int) {
        if (this.username != null && this.password != null) {
            this.registerAndDial(this.username, this.password, callType)
        } else {
            dial(callType)
        }
    }

    /**
     * Main function that should be called externally.
     *
     */
    fun prepareCall() {
        // Starts the asynchronous chain. The result arrives either as a launched call or as
        // Callback.onCallFailed.
        Logger2.debug("prepareCall")
        checkCellular()
    }

    interface Callback {
        /**
         * Resolve an address text into some suitable text according to `callType`.
         *
         *
         * If an empty string is returned, the call fails with [FailReason.InvalidDestination].
         *
         * @param address The address to resolve from.
         * @return The resolved address suitable for making the call. Empty if address cannot be resolved.
         */
        fun resolveAddress(address: String, callType: Int): String

        /**
         * Resolve a group chat id into some suitable text according to `callType`.
         *
         * @param groupId  The group chat id to resolve.
         * @param callType The type of call used.
         * @return The appropriate remote address destination.
         */
        fun resolveGroupId(groupId: String, callType: Int): String

        /**
         * Returns the labels shown in the call type menu, where each label's index is the call
         * type passed on. An empty array skips the menu.
         */
        fun getCallTypes(maker: CallMaker, showVideo: Boolean): Array<String>

        /**
         * Returns whether call type is video. Called only for a positive call type.
         *
         */
        fun isVideoCall(callType: Int): Boolean

        /**
         * Whether app is configured with SIP enabled. If it's not, the number is called without
         * acquiring an account. Otherwise, FRSIP `PrepareCall` module is used.
         *
         * @return Whether SIP calls are available.
         */
        val isSipEnabled: Boolean

        /**
         * Consulted only when the core has no default proxy config. False then fails the call with
         * NoAccount.
         */
        val isAccountRequired: Boolean

        /**
         * Called when a call has failed to be made,
         * mainly used for purpose such as user feedback (toasts, messages), etc.
         *
         */
        fun onCallFailed(reason: FailReason)
    }

    /**
     * Reasons passed to Callback.onCallFailed. Inside this class, NoAccount, AcquireAccountFailed,
     * RegistrationFailed and InvalidDestination are reported.
     */
    enum class FailReason {
        Unknown,
        CellularDisabled,
        NoAccount,
        InvalidAccount,
        AcquireAccountFailed,
        RegistrationFailed,
        NoCallOption,
        InvalidDestination
    }

    /**
     * Static entry points for starting calls, usable from Java through the JvmStatic members.
     */
    companion object CallStarter {
        private val TAG = "Call-Pulling"
        /**
         * showCellularWarning also leaves an address equal to this tag as it is instead of
         * cleaning it up.
         */
        val callTag: String
            @JvmStatic get() = TAG

        /**
         * The default callback used by startFrsipCall. It offers an audio and video choice only
         * when SIP is enabled and the video UI is on.
         */
        private class ActivityCallCallback(private val activity: Activity) : CallMaker.Callback {
            override fun getCallTypes(maker: CallMaker, showVideo: Boolean): Array<String> {
                return if (DeviceFeatures.isSipEnabled() && showVideo) {
                    arrayOf(
                            activity.getString(R.string.audio_call),
                            activity.getString(R.string.video_call)
                    )
                } else {
                    arrayOf()
                }
            }

            override fun isVideoCall(callType: Int): Boolean {
                // Index 1 matches the position of the video label in getCallTypes.
                return callType == 1
            }

            override val isSipEnabled: Boolean
                get() = DeviceFeatures.isSipEnabled()

            override val isAccountRequired: Boolean
                get() = DeviceFeatures.isSipEnabled()

            override fun resolveGroupId(groupId: String, callType: Int): String {
                // Group ids always resolve to "" here, so a group call made with this callback
                // fails with InvalidDestination.
                return ""
            }

            override fun resolveAddress(address: String, callType: Int): String {
                return address
            }

            override fun onCallFailed(reason: CallMaker.FailReason) {
                Logger2.warn("CallMaker failed with reason:" + reason)
                val toast = Toast.makeText(activity, R.string.call_failed, Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        /**
         * Returns true once a CallMaker has been started on the SIP path. False tells the caller
         * to use its own non-SIP route.
         */
        private fun startFrsipCall(activity: Activity, number: String, name: String?): Boolean {
            if (DeviceFeatures.isSipEnabled()) {
                val server = Profile.getHost(activity)
                val callback = ActivityCallCallback(activity)
                val displayName = name ?: ""
                CallMaker(activity, number, null, server, displayName, callback,
                        activity, null).prepareCall()
                return true
            }
            return false
        }


        @JvmStatic
        fun dialNumber(activity: Activity, number: String) {
            dialNumberWithName(activity, number, "")
        }

        @JvmStatic
        fun dialNumberWithName(activity: Activity, number: String, name: String?) {
            // Direct-call devices go through startOutgoingCallWithName. Otherwise the SIP route is
            // tried first, with an audio call as the fallback.
            if (DeviceFeatures.isCallDirect(activity)) {
                startOutgoingCallWithName(activity, number, name)
            } else {
                if (!startFrsipCall(activity, number, name)) {
                    val addressText = AddressText(activity, null)
                    addressText.setText(number)
                    addressText.displayedName = name
                    showCellularWarning(activity, addressText, false)
                }
            }
        }

        @JvmStatic
        fun startOutgoingCall(activity: Activity, number: String) {
            startOutgoingCallWithName(activity, number, "")
        }

        fun startOutgoingCallWithName(activity: Activity, number: String, name: String?) {
            val core = LinphoneManager.getCore()
            // A new call is started only when there is no core or the core has no calls. Otherwise
            // the request is only logged.
            if (core == null || CallManager.getCalls(core).isEmpty()) {
                if (!startFrsipCall(activity, number, name)) {
                    // The non-SIP fallback marks the peer as video accepted, enables H264 and
                    // launches a video call with the foreground service flag set.
                    CallManager.getInstance().setPeerName(number, "video_accepted")
                    enableH264(true)
                    val addressText = AddressText(activity, null)
                    addressText.setText(number)
                    addressText.displayedName = name
                    showCellularWarning(activity, addressText, true, true)
                }
            } else {
                Logger2.debug("There's an ongoing call. Cannot make outgoing call")
            }
        }

        /**
         * The checks and the launch run in the callback given to CallManager.showGsmCallDialog,
         * along with the warning and proceed texts.
         */
        fun showCellularWarning(context: Context, address: AddressText, isVideoCall: Boolean,
                                useForegroundService: Boolean = false) {
            CallManager.showGsmCallDialog(context,
                    context.getString(R.string.start_call_while_gsm_is_active),
                    context.getString(R.string.proceed)
            ) {
                // When CallManager is not ready, the user sees a toast and no call is launched.
                if (!CallManager.isReadyForCalls()) {
                    Logger2.debug("Outgoing failed.")
                    val message = "Outgoing call failed. Please try again"
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    return@showGsmCallDialog
                }
                // Finds calls still being set up on the outgoing side. The value is null when
                // there is no core.
                val otherIncoming = LinphoneManager.getCore()?.let {
                    CallUtils.getCallsInStates(it, listOf(Call.State.OutgoingInit,
                            Call.State.OutgoingProgress, Call.State.OutgoingRinging,
                            Call.State.OutgoingEarlyMedia))
                }
                // This toast informs the user, and the call does not proceed.
                if (otherIncoming != null && otherIncoming.isNotEmpty()) {
                    Toast.makeText(context,
                            context.getString(R.string.cant_make_call_when_another_call_is_ringing), Toast.LENGTH_LONG).show()
                    return@showGsmCallDialog
                }
                // The default service desk destination, conference and IM identifiers, and callTag
                // are passed through unchanged.
                val text = address.text.toString()
                if (text != ServiceDeskNumbers.defaultDestination()
                        && !text.contains("Conference-")
                        && text != callTag
                        && !text.contains("IMCall-")
                        && !text.contains("IMConference-")) {
                    // For example, " (555) 123-4567@host" becomes "555123-4567@host" after
                    // trimming and removing spaces and brackets. Only the part before "@" then
                    // loses its dashes, giving "5551234567@host".
                    val sanitized = text.trim { it <= ' ' }.replace(" ", "").replace("(", "").replace(")", "")
                    val transformedSanitized = if (sanitized.contains("@")) {
                        val domain = sanitized.substring(sanitized.indexOf("@"), sanitized.length)
                        val actualNumber = sanitized.substring(0, sanitized.indexOf("@"))
                        actualNumber.replace("-", "") + domain
                    } else {
                        sanitized.replace("-", "")
                    }
                    address.setText(transformedSanitized)
                }
                // Presence is checked only on healthcare builds with that setting on. NEW_TASK is
                // needed because context may not be an Activity.
                if (!DeviceFeatures.isHealthcareBuild() || !AppUtils.isCheckUserPresenceForCalls(context)) {
                    launchCallService(context, address, isVideoCall, useForegroundService)
                } else {
                    val intent = Intent(context, GetPresenceActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_FROM_BACKGROUND)
                    intent.putExtra("com.welsanor.call.healthcare.activities.GetPresenceActivity.NUMBER", address.text.toString())
                    intent.putExtra("com.welsanor.call.healthcare.activities.GetPresenceActivity.DISPLAY_NAME", address.displayedName)
                    intent.putExtra("com.welsanor.call.healthcare.activities.GetPresenceActivity.IS_VIDEO_CALL", isVideoCall)
                    context.startActivity(intent)
                }
            }
        }

        /**
         * Shows a dialog to choose between an audio and a video call.
         */
        private fun showCallTypeDialog(activity: Activity, audioCallListener: DialogInterface.OnClickListener,
                               videoCallListener: DialogInterface.OnClickListener) {
            // Nothing is shown for a finishing activity. The negative button means audio and the
            // positive button means video.
            if (!activity.isFinishing) {
                val builder = AppUtils.createAlertDialogBuilder(activity)
                builder.setTitle(activity.getString(R.string.choose_call_type))
                        .setCancelable(true)
                        .setNegativeButton(activity.getString(R.string.call_audio), audioCallListener)
                        .setPositiveButton(activity.getString(R.string.button_video), videoCallListener)
                builder.show()
            }
        }

        @JvmStatic
        fun makeCall(act: Activity, number: String) {
            makeCallWithName(act, number, "")
        }

        @JvmStatic
        fun makeCallWithName(activity: Activity, address: String, name: String?) {
            // Mirrors dialNumberWithName, but the non-SIP fallback launches a video call with H264
            // enabled.
            if (DeviceFeatures.isCallDirect(activity)) {
                startOutgoingCallWithName(activity, address, name)
            } else {
                if (!startFrsipCall(activity, address, name)) {
                    CallManager.getInstance().setPeerName(address, "video_accepted")
                    enableH264(true)
                    val addressText = AddressText(activity, null)
                    addressText.setText(address)
                    addressText.displayedName = name

                    showCellularWarning(activity, addressText, true)
                }
            }
        }

        fun callNumber(activity: Activity, number: String, name: String) {
            // Conference ids skip the audio or video choice and go through dialNumberWithName.
            if (CallManager.isConferenceId(number)) {
                dialNumberWithName(activity, number, name)
            } else {
                if (!startFrsipCall(activity, number, name)) {
                    // With the video UI disabled, a dialog asks for audio or video. With it
                    // enabled, the call goes straight to makeCall, which tries SIP again and
                    // otherwise falls back to video.
                    if (!CallManager.isVideoUiEnabled(activity)) {
                        val onAudioClick = DialogInterface.OnClickListener { _, _ ->
                            dialNumberWithName(activity, number, name)
                        }
                        val onVideoClick = DialogInterface.OnClickListener { _, _ ->
                            makeCallWithName(activity, number, name)
                        }
                        showCallTypeDialog(activity, onAudioClick, onVideoClick)
                    } else {
                        makeCall(activity, number)
                    }
                }
            }
        }

        /**
         * Looks up the H264 payload with -1 for rate and channels. It does nothing when there is
         * no core or no such payload, and a CoreException is only printed.
         */
        fun enableH264(enable: Boolean) {
            val lc = LinphoneManager.getCoreSafely()
            if (lc != null) {
                val payload = lc.getPayloadType("H264", -1, -1)
                if (payload != null) {
                    try {
                        payload.enable(enable)
                    } catch (e: CoreException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        @JvmStatic
        fun startCallFromAddress(context: Context, address: AddressText, isVideoCall: Boolean) {
            launchCallService(context, address, isVideoCall, false)
        }

        /**
         * Sends the OUTGOING_CALL action with the number, video flag, display name and background
         * flag. The server extra is added only when it is non-empty.
         */
        fun launchCallService(context: Context, address: AddressText, isVideoCall: Boolean, useForegroundService: Boolean) {
            val intent = Intent(context, CallManager.getInstance().getCallServiceClass())
            intent.action = "com.welsanor.call.service.FrsipCallService.OUTGOING_CALL"
            intent.putExtra("com.welsanor.call.service.FrsipCallService.OUTGOING_CALL_NUMBER", address.text.toString())
            intent.putExtra("com.welsanor.call.service.FrsipCallService.IS_VIDEO_CALL", isVideoCall)
            intent.putExtra("com.welsanor.call.service.FrsipCallService.DISPLAY_NAME", address.displayedName)
            intent.putExtra("com.welsanor.call.service.FrsipCallService.BACKGROUND", useForegroundService)
            if (address.server.isNotEmpty()) {
                intent.putExtra("com.welsanor.call.service.FrsipCallService.SERVER", address.server)
            }
            // From Android O on, a service started this way must be started as a foreground
            // service, so it uses startForegroundService and logs the start to Crashlytics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val msg = "Start call foreground service initiateCall"
                Logger2.warn(msg)
                FirebaseCrashlytics.getInstance().log(msg)
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
