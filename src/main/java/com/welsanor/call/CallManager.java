package com.welsanor.call;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreException;

import unnamed.AppUtils;
import unnamed.CallSettings;
import unnamed.CallUtils;
import unnamed.DeviceFeatures;
import unnamed.Logger2;
import unnamed.PermissionChecker;

/**
 * Manages launching calls from inside of this package.
 */

public class CallManager {
    /**
     * Static instance for use with singleton pattern.
     */
    public static CallManager instance;
    /**
     * Set by init and null before it. The static permission checks read this, not the context
     * passed to them.
     */
    public static Context appContext;

    /**
     * Class of the call service
     */
    public Class<? extends FrsipCallService> serviceClass;
    /**
     * Class of the activity that will serve as the call screen
     */
    public Class<? extends FrsipCallScreenActivity> screenClass;

    public Call currentCall;

    public boolean initialized = false;
    /**
     * Holds both directions of each pair, with values prefixed "to:" or "from:".
     */
    public Map<String, String> peerMap = new HashMap<String, String>();
    public Map<String, Boolean> defaultTrueFlags = new HashMap<String, Boolean>();
    public Map<String, String> displayNames = new HashMap<String, String>();
    public Map<String, Boolean> stateFlags = new HashMap<String, Boolean>();
    public Map<String, Boolean> callFlags= new HashMap<String, Boolean>();
    public Map<String, String> peerNames= new HashMap<String, String>();
    public Map<String, String> aliases= new HashMap<String, String>();
    public Map<String, Boolean> pendingIds = new HashMap<String, Boolean>();

    public boolean isTransferring = false;
	public boolean hasPendingCall = false;

    // Time of when the last Call was started, if any
    public long callStartTime = 0;

    /**
     * Creates the shared instance lazily; synchronized so concurrent first callers get the same
     * object.
     */
    public static final synchronized CallManager getInstance() {
        if(instance==null) {
            instance = new CallManager();

        }
        return instance;
    }

    /**
     * Initializes the Call Manager with the appropriate Class references
     * @param context the context used for permission checks
     * @param serviceClass A reference to implemented subclass of {@link FrsipCallService}
     * @param screenClass A reference to an implementing {@link FrsipCallScreenActivity} subclass, either an implementation of the class or a custom activity
     */
    public void init(Context context, Class<? extends FrsipCallService> serviceClass, Class<? extends FrsipCallScreenActivity> screenClass) {
        this.serviceClass = serviceClass;
        this.screenClass = screenClass;
        this.initialized = true;
        appContext = context;
    }

    /**
     * Retrieves the currently set Call Screen Class for use outside of the library.
     * @return The current set calls screen as class
     */
    public Class<? extends FrsipCallScreenActivity> getCallScreenClass() {
        if (!this.initialized) {
            throw new IllegalStateException(
                    "CallManager not yet initialized. Initialize it first to use this feature");
        }

        return this.screenClass;
    }

    /**
     * Retrieves the currently set Call Screen Service Class for use outside of the library
     * @return The current set call service as class
     */
    public Class<? extends FrsipCallService> getCallServiceClass() {
        if (!this.initialized) {
            throw new IllegalStateException(
                    "CallManager not yet initialized. Initialize it first to use this feature");
        }

        return this.serviceClass;
    }

    /**
     * Unknown ids give an empty string rather than null; peer names and aliases follow the same
     * rule.
     */
    public String getDisplayName(String callId) {
        if (this.displayNames.containsKey(callId))
            return this.displayNames.get(callId);
        return "";
    }

    public void setDisplayName(String callId, String displayName) {
        this.displayNames.put(callId, displayName);
    }

    public void removeDisplayName(String callId) {
        if (this.displayNames.containsKey(callId))
            this.displayNames.remove(callId);
    }

    public void clearDisplayNames() {
        this.displayNames.clear();
    }

    /**
     * Stores the pair in both directions: addPeerPair("a", "b") gives a -> "to:b" and b ->
     * "from:a". Re-pairing an id overwrites its entry but leaves its old partner's entry in place.
     */
    public void addPeerPair(String callId, String peerId) {
        this.peerMap.put(callId, "to:" + peerId);
        this.peerMap.put(peerId, "from:" + callId);
    }

    /**
     * Precondition: hasPeer(callId), since an unpaired id makes get return null and this throws
     * NullPointerException. replace strips every occurrence of the prefix, so ids must not contain
     * "to:" or "from:" themselves.
     */
    public String getPeerAddress(String callId) {
        return this.isFromPeer(callId) ?
                this.peerMap.get(callId).replace("from:", "") :
                this.peerMap.get(callId).replace("to:", "");
    }

    public String getRawPeer(String callId) {
        return this.peerMap.get(callId);
    }

    /**
     * True only for the second id given to addPeerPair. It checks contains, not a leading prefix.
     */
    public boolean isFromPeer(String callId) {
        return this.hasPeer(callId) && this.peerMap.get(callId).contains("from:");
    }

    public boolean hasPeer(String callId) {
        return this.peerMap.get(callId) != null;
    }

    /**
     * Either id of a pair removes both entries. An unpaired id is a no-op.
     */
    public void removePeer(String callId) {
        if (!this.hasPeer(callId))
            return;

        String peerId = this.peerMap.get(callId);
        if (peerId.contains("from:"))
            peerId = peerId.replace("from:", "");
        else
            peerId = peerId.replace("to:", "");
        this.peerMap.remove(callId);
        this.peerMap.remove(peerId);
    }

    /**
     * Removes the peer pair of a call once the call has ended
     * @param call the call to check
     */
    public void clearPeerIfCallEnded(Call call) {
        // Ended means End, Error or Released; a null call leaves the map untouched.
        if (isCallEnded(call)) {
            this.removePeer(call.getCallLog().getCallId());
        }
    }

    public void setPeerName(String callId, String peerName) {
        this.peerNames.put(callId, peerName);
    }

    public String getPeerName(String callId) {
        if (this.peerNames.containsKey(callId))
            return this.peerNames.get(callId);
        return "";
    }

    public void removePeerName(String callId) {
        if (this.peerNames.containsKey(callId))
            this.peerNames.remove(callId);
    }

    public void clearPeerNames() {
        this.peerNames.clear();
    }

    public void setAlias(String callId, String alias) {
        this.aliases.put(callId, alias);
    }

    public String getAlias(String callId) {
        if (this.aliases.containsKey(callId))
            return this.aliases.get(callId);
        return "";
    }

    public void removeAlias(String callId) {
        if (this.aliases.containsKey(callId))
            this.aliases.remove(callId);
    }

    public void clearAliases() {
        this.aliases.clear();
    }

    /**
     * Sets a state flag for a call
     *
     * @param callId the callid to be associated with this flag
     * @param state the flag to be set
     */
    public void setStateFlag(String callId, boolean state) {
        this.stateFlags.put(callId, state);
    }

    /**
     * Unknown ids read as false, as in getCallFlag.
     */
    public Boolean getStateFlag(String callId) {
        if (this.stateFlags.containsKey(callId))
            return this.stateFlags.get(callId);
        return false;
    }

    public void removeStateFlag(String callId) {
        if (this.stateFlags.containsKey(callId))
            this.stateFlags.remove(callId);
    }

    public void clearStateFlags() {
        this.stateFlags.clear();
    }

    public void setCallFlag(String callId, boolean state) {
        this.callFlags.put(callId, state);
    }

    public Boolean getCallFlag(String callId) {
        if (this.callFlags.containsKey(callId))
            return this.callFlags.get(callId);
        return false;
    }

    public void removeCallFlag(String callId) {
        if (this.callFlags.containsKey(callId))
            this.callFlags.remove(callId);
    }

    /**
     * Unlike the other flag maps, an absent id reads as true, so removing or clearing entries
     * turns the flag back on.
     */
    public Boolean isDefaultTrueFlag(String callId) {
        if (this.defaultTrueFlags.containsKey(callId))
            return this.defaultTrueFlags.get(callId);
        return true;
    }

    public void setDefaultTrueFlag(String callId, boolean state) {
        this.defaultTrueFlags.put(callId, state);
    }

    public void removeDefaultTrueFlag(String callId) {
        if (this.defaultTrueFlags.containsKey(callId))
            this.defaultTrueFlags.remove(callId);
    }

    public void clearDefaultTrueFlags() {
        this.defaultTrueFlags.clear();
    }

    /**
     * Clears all flags associated to all callIDs
     */
    public void clearCallFlags() {
        this.callFlags.clear();
    }

    public void removePendingId(String callId) {
        if (this.pendingIds.containsKey(callId))
            this.pendingIds.remove(callId);
    }

    public void clearPendingIds() {
        this.pendingIds.clear();
    }

    /**
     * Returns true when the CallManager is in between a transfer
     * @return a flag
     */
    public boolean isTransferring() {
        return this.isTransferring;
    }

    /**
     * Sets the transfer flag
     * @param isTransferring the flag
     */
    public void setTransferring(boolean isTransferring) {
        this.isTransferring = isTransferring;
    }

    public void setCallStartTime(long startTime) {
        this.callStartTime = startTime;
    }

    public long getCallStartTime() {
        return this.callStartTime;
    }

    public Call getCurrentCall() {
        return this.currentCall;
    }

    public void setCurrentCall(Call call) {
        this.currentCall = call;
    }

    /**
     * Starts an outgoing call to the given address using the current call settings.
     * Video is only enabled if requested and allowed by the settings.
     * @param address the address to call
     * @param videoEnabled whether video is requested
     * @throws CoreException if the core fails to invite the address
     */
    public void placeCall(Address address, boolean videoEnabled) throws CoreException {
        // Returns without placing a call when there is no core. Video is on only if requested and
        // still enabled after applyToParams, so settings can turn it off but a request cannot
        // force it.
        Core lc = LinphoneManager.getCore();

        if (lc == null) return;

        CallParams params = lc.createCallParams(null);
        getCallSettings().applyToParams(lc, params);
        if (videoEnabled && params.isVideoEnabled()) {
            params.setVideoEnabled(true);
        } else {
            params.setVideoEnabled(false);
        }

        // Falls back to the username, and this changes the caller's Address object.
        if (address.getDisplayName() == null) {
            address.setDisplayName(address.getUsername());
        }
        lc.inviteAddressWithParams(address, params);
    }

    /**
     * Re-applies the current call settings to the current call, unless the core is in a conference
     */
    public void updateCurrentCallParams() {
        // Skipped while in a conference; does nothing when there is no core or no current call.
        Core lc = LinphoneManager.getCore();
        if (lc == null) return;
        if (lc.getConference() == null || !lc.getConference().isIn()) {
            Call call = lc.getCurrentCall();
            if (call == null) return;

            CallParams params = lc.createCallParams(call);
            getCallSettings().applyToParams(lc, params);
            call.update(params);
        }
    }

    /**
     * A callback for dialog boxes when proceeding a call
     */
    public interface ProceedCallback {
        /**
         * Method to be called when a call has to continue
         */
        void onProceed();
    }

    public interface SizeCallback {
        /**
         * Receives the height and width computed for the video.
         * @param height The height of the video to be used
         * @param width The width of the video to be used
         */
        void onVideoSize(int height, int width);
    }

    public interface CompleteCallback {
        /**
         * A callback for a simple void return type
         */
        void onComplete();
    }

    /**
     * Return the username to display for a CallLog
     * @param cLog the CallLog to fetch the displayed Label for
     * @return The displayable username
     */
    public static String getLogLabel(Context context, CallLog cLog) {
        // Incoming logs are labelled with the caller, outgoing logs with the callee.
        if (cLog.getDir() == Call.Dir.Incoming) {
            return getUsernameForAddress(context, cLog.getFromAddress());
        } else {
            return getUsernameForAddress(context, cLog.getToAddress());
        }
    }

    /**
     * Checks whether the given call is an incoming call that is ringing
     *
     * @return true if the call is ringing, false otherwise
     */
    public static boolean isIncomingRinging(Call call) {
        return (call != null
                && ((call.getState() == Call.State.IncomingReceived) || (call
                .getState() == Call.State.IncomingEarlyMedia)));
    }

    /**
     * Checks whether there is an outgoing call in progress
     *
     * @return true if there is an outgoing call in progress
     */
    public static boolean isOutgoingStarting(Call call) {
        return (call != null
                && ((call.getState() == Call.State.OutgoingInit) || (call
                .getState() == Call.State.OutgoingProgress)));
    }

    /**
     * Checks whether the outgoing call is ringing or in early media
     *
     * @return true if the outgoing call is ringing
     */
    public static boolean isOutgoingRinging(Call call) {
        if (call != null) {
            return (call != null)
                    && ((call.getState() == Call.State.OutgoingRinging || (call
                    .getState() == Call.State.OutgoingEarlyMedia)));
        }
        return false;
    }

    /**
     * Checks whether call is active
     *
     * @return true if the call is active
     */
    public static boolean isCallActive(Call call) {
        // Held and transitional states count, so a paused call is still active here; isStreaming
        // is the narrower test.
        return (call != null
                && (
                call.getState() == Call.State.Connected
                        ||
                        (call.getState() == Call.State.StreamsRunning)
                        ||
                        (call.getState() == Call.State.Paused)
                        ||
                        (call.getState() == Call.State.PausedByRemote)
                        ||
                        (call.getState() == Call.State.Pausing)
                        ||
                        (call.getState() == Call.State.Resuming)
                        ||
                        (call.getState() == Call.State.Updating)
        ));
    }

    /**
     * Checks whether there is any call in the core or a GSM call in progress
     * @param context android context
     * @return true if there is either, otherwise false
     */
    public static boolean hasActiveCallOrGsm(Context context) {
        // Any core call in any state counts. The phone state is read only when the permission
        // check passes; otherwise GSM counts as absent.
        Core lc = LinphoneManager.getCoreSafely();
        boolean hasCall = lc != null && CallUtils.getCalls(lc).size() > 0;

        boolean hasGsm = false;
        if (PermissionChecker.hasPermission(appContext, 12)) {
            TelephonyManager telMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telMgr != null) {
                int callState = telMgr.getCallState();
                hasGsm = (callState != TelephonyManager.CALL_STATE_IDLE);
            }
        }
        // Equivalent to hasCall || hasGsm.
        return !(!hasCall && !hasGsm);
    }

    /**
     * Checks whether there are calls active from the core in the first place
     * @return true if there are active calls, otherwise false
     */
    public static boolean hasCoreCalls() {
        Core lc = LinphoneManager.getCoreSafely();
        return lc != null && CallUtils.getCalls(lc).size() > 0;
    }

    /**
     * Checks whether the current call is connected or not
     *
     * @return true if current call is connected
     */
    public static boolean isCallConnected(Call call) {
        return (call != null && ((call.getState() == Call.State.Connected)));
    }

    public static boolean isCallWaitingEnabled(Context context) {
        // Call waiting defaults to on when the preference was never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_call_waiting),
                true
        );
    }

    /**
     * Checks whether the present LinphoneCall is paused
     *
     * @return true if LinphoneCall is paused
     */
    public static boolean isCallPaused(Core lc, Call call) {
        // A call that belongs to a conference counts as paused exactly when the local side is in
        // no conference, whatever its own state. Outside conferences only Paused, PausedByRemote
        // and Pausing count. The new conference API setting decides which source answers both
        // questions.
        boolean useNewApi = AppUtils.isServerConferenceEnabled(appContext);
        boolean isInConference = useNewApi ? CallUtils.isInConference(call) : call != null && call.getConference() != null;
        boolean isInLocalConference = useNewApi ? (CallUtils.getConferenceCalls(lc).size() > 0) : lc.isInConference();

        return (call != null &&
                ((!isInConference &&
                        (call.getState() == Call.State.Paused
                                || call.getState() == Call.State.PausedByRemote
                                || call.getState() == Call.State.Pausing)) || (isInConference && !isInLocalConference)));
    }

    /**
     * Checks whether a call is in streaming mode or not, meaning that it is
     * established and not on hold
     *
     * @return true if call is streaming
     */
    public static boolean isStreaming(Call call) {
        return (call != null && ((call.getState() == Call.State.StreamsRunning)));
    }

    /**
     * Checks the state of call and returns true if call has ended
     *
     * @return true if CallLog has ended
     */
    public static boolean isCallEnded(Call call) {
        return call != null && ((call.getState() == Call.State.End)
                || (call.getState() == Call.State.Error)
                || (call.getState() == Call.State.Released));
    }

    /**
     * Returns false whenever the permission check fails, without reading the phone state.
     */
    public static boolean isGsmCallInProgress(Context context) {
        if (PermissionChecker.hasPermission(appContext, 12)) {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = telMgr.getCallState();
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                return true;
            }
        }
        return false;
    }

    /** Whether the number is withheld (no username, or "anonymous", "unknown", "private"). */
    public static boolean isHiddenNumber(String username) {
        return username == null || username.isEmpty() || username.equalsIgnoreCase("anonymous")
                || username.equalsIgnoreCase("unknown") || username.equalsIgnoreCase("private");
    }

    /**
     * Whether a conference runs on this device without the local user in it (the user stepped out
     * of it); a call answered automatically then keeps the video its caller offers.
     */
    public static boolean isConferenceGhost(Context context) {
        Core lc = LinphoneManager.getCoreSafely();
        return lc != null && lc.getConference() != null && !lc.getConference().isIn();
    }

    /**
     * Matches the prefix anywhere in the id, not just at the start; a null id throws.
     */
    public static boolean isConferenceId(final String id) {
        return id.contains(CALL_CONFERENCE_ID_PREFIX);
    }

    /**
     * Method to be used when accepting/starting a call. The call proceeds through the GSM call dialog check,
     * which shows the GSM call alert when a GSM call is in progress.
     * @param context
     * @param call
     * @param callback
     */
    public static void callAfterGsmCheck(final Context context, final Call call, final CompleteCallback callback) {
        showGsmCallDialog(context, context.getString(R.string.please_end_your_gsm_call_first),
                context.getString(R.string.ok), new ProceedCallback() {
                    @Override
                    public void onProceed() {
                        updateCallParams(context, call);
                        if (callback != null) callback.onComplete();
                    }
                }
        );
    }

    /**
     * With telecom enabled the callback always runs, whatever the GSM state. The dialog appears
     * only when the phone is off-hook or ringing, and its button just dismisses it, so the
     * callback never runs in that case. Any Exception or NoSuchMethodError (an Error, hence the
     * separate catch) still proceeds, so a failed check never blocks the call.
     */
    public static void showGsmCallDialog(
            final Context context,
            String message,
            String positiveButton,
            final ProceedCallback callback) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Stays idle when the permission check fails, so a GSM call is then treated as absent.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (PermissionChecker.hasPermission(appContext, 12)) {
            state = telMgr.getCallState();
        }
        try {
            if (LinphoneManager.isTelecomEnabled()) {
                if (callback != null) {
                    callback.onProceed();
                }
                return;
            }

            if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.gsm_call_in_progress)
                        .setMessage(message)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                if (callback != null) callback.onProceed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onProceed();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            if (callback != null) callback.onProceed();
        }
    }

    /**
     * Checks that all required components and variables for making and receiving
     * calls are up and running before proceeding.
     *
     * @return true if everything's already loaded, false if anything isn't ready and loaded
     */
    public static boolean isReadyForCalls() {
        // Needs an instance, a core, and a reachable network; each failure is logged separately.
        if (!LinphoneManager.isInstanceCreated()
                || LinphoneManager.getCoreSafely() == null) {
            Logger2.log("App not ready for calls. LinphoneManager is not yet instanciated");
            return false;
        }

        if (!LinphoneManager.getCoreSafely().isNetworkReachable()) {
            Logger2.log("App not ready for calls. Linphone's networkReachable is still false");
            return false;
        }
        return true;
    }

    public static boolean isVideoUiEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Devices that always enable video skip the preference. Otherwise the preference must be
        // set (default off) and the device profile must support video.
        return DeviceFeatures.isVideoAlwaysEnabled(context) || (
                sp.getBoolean(String.valueOf(context.getString(R.string.pref_enable_disable_video_ui)), false) &&
                        DeviceFeatures.isVideoSupported(context)
        );
    }

    public static boolean isVibrateForCallEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Vibration defaults to on when the preference was never set.
        return sp.getBoolean(String.valueOf(context.getString(R.string.pref_vibrate_for_call)), true);
    }

    public static CallSettings getCallSettings() {
        return CallSettings.getInstance();
    }

    /**
     * Retrieves the list of calls from the core
     *
     * @param lc Active Linphone core
     * @return list of lc calls
     */
    public static List<Call> getCalls(Core lc) {
        return CallUtils.getCalls(lc);
    }

    /**
     * Computes the video size using the rotation of the activity's display
     */
    public static void computeVideoSize(Activity activity, int width, int height, SizeCallback callback) {
        computeVideoSize(activity.getWindowManager(), width, height, false, callback);
    }

    /**
     * Computes a 4:3 video size. In landscape (unless rotation is ignored) the height is derived
     * from the width, otherwise the width is derived from the height.
     */
    public static void computeVideoSize(WindowManager windowManager, int width, int height, boolean ignoreRotation,
            SizeCallback callback) {
        // Integer division runs before the multiply, so sizes not divisible by 3 round down. In
        // landscape, width 640 gives height 640/3*4 = 852 with width unchanged; otherwise height
        // 500 gives width 500/3*4 = 664 with height unchanged. The callback gets height first,
        // then width.
        int widthFromHeight = (int) (height / 3L * 4L);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (!ignoreRotation && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            height = (int) (width / 3L * 4L);
        } else {
            width = widthFromHeight;
        }
        if (callback != null) {
            callback.onVideoSize(height, width);
        }
    }

    /**
     * Accepts the given call, enabling video only if the remote offers it and video is auto accepted
     */
    public static void updateCallParams(Context context, Call call) {
        // This accepts the call. Video is enabled only when the remote offers it and auto-accept
        // video is on. Without a core nothing is accepted.
        Core lc = LinphoneManager.getCoreSafely();

        if (lc == null) return;

        CallParams params = lc
                .createCallParams(null);
        if (call != null && call.getRemoteParams() != null
                && call.getRemoteParams().isVideoEnabled()
                && LinphoneManager.isInstanceCreated()
                && LinphoneManager.getInstance().isAutoAcceptVideo()) {
            params.setVideoEnabled(true);
        } else {
            params.setVideoEnabled(false);
        }

        LinphoneManager.getInstance().acceptCall(call, params);
    }

    /**
     * Return the username to display for an Address
     * @param address the Address to get the displayable username from
     * @return The displayable username
     */
    public static String getUsernameForAddress(Context context, Address address) {
        // The raw username is kept when the domain is an IPv4 literal or equals the profile's host
        // or backup host.
        String username = address.getUsername();

        // Addresses outside of the configured hosts get their username resolved separately
        if (!AppUtils.isValidIpv4(address.getDomain())
                && !address.getDomain().equals(Profile.getHost(context))
                && !address.getDomain().equals(Profile.getBackupHost(context))) {
            username = CallUtils.getDisplayUsername(address);
        }


        return username;
    }

    /**
     * Returns the displayable caller or callee username for a CallLog
     * @param context
     * @param callLog the CallLog to get the caller/callee from
     * @return the displayable username, if there is any
     */
    public static String getCallerLabel(Context context, Call callLog) {
        return getLogLabel(context, callLog.getCallLog());
    }

    /**
     * Returns the displayable username of the remote number of a call
     * @param application
     * @param call
     * @return the displayable name
     */
    public static String getRemoteDisplayName(FrsipApplication application, Call call) {
        return getDisplayName(application, call.getRemoteAddress());
    }

    /**
     * Returns the displayable username of an Address
     * @param application
     * @param address
     * @return the displayable name
     */
    public static String getDisplayName(FrsipApplication application, Address address) {
        // Works on a clone so the display name set during lookup never reaches the caller's
        // Address. A resolved address name wins, then a contact lookup. If both leave it empty,
        // the username is used, with "IMCall-" stripped only when IM calls are enabled.
        // resolveAddress sees the unstripped username. The result is URL-decoded.
        address = address.clone();
        String addrUsername = address.getUsername();

        if (DeviceFeatures.isImCallEnabled() && addrUsername.contains("IMCall-"))
            addrUsername = addrUsername.replace("IMCall-", "");

        /**
         * Let's set this address' display name
         */
        String remoteAddr = application.getDisplayNameByNumber(address.getUsername());
        if (remoteAddr != null && remoteAddr.length() != 0)
            address.setDisplayName(remoteAddr);
        else
            CallUtils.lookupContactName(application, address, application.getContentResolver());
        String displayName = address.getDisplayName();

        if (address.getDisplayName() != null && address.getDisplayName().length() != 0)
            displayName = address.getDisplayName();
        else
            displayName = addrUsername;

        return AppUtils.decodeUrl(displayName);
    }

    private static final String CALL_CONFERENCE_ID_PREFIX = "IMConference-";
}
