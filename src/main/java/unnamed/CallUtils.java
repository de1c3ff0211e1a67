package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.welsanor.call.CallManager;
import com.welsanor.call.LinphoneManager;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers over the calls of a Linphone core: lists of calls filtered by state or by
 * conference membership, and the username shown for an address.
 */
public final class CallUtils {

    /**
     * States of a call the call screen shows: ringing in, being set up out, or established, whether
     * running, on hold or being updated.
     */
    private static final List<Call.State> ACTIVE_STATES = Arrays.asList(
            Call.State.IncomingReceived,
            Call.State.IncomingEarlyMedia,
            Call.State.OutgoingInit,
            Call.State.OutgoingProgress,
            Call.State.OutgoingRinging,
            Call.State.OutgoingEarlyMedia,
            Call.State.Connected,
            Call.State.StreamsRunning,
            Call.State.Pausing,
            Call.State.Paused,
            Call.State.PausedByRemote,
            Call.State.Resuming,
            Call.State.Updating,
            Call.State.UpdatedByRemote);

    /**
     * Set at start: calls run in the compatibility mode of older devices, in which calls are not
     * merged into a local conference.
     */
    private static boolean compatibilityMode = false;

    private CallUtils() {
    }

    /** Whether an incoming-call announcement is still being spoken. */
    public static boolean shouldStopOnDialpad() {
        return LinphoneManager.getInstance().ttsAnnouncementOngoing;
    }

    public static void configure(boolean compatibilityMode) {
        CallUtils.compatibilityMode = compatibilityMode;
    }

    public static boolean needsCompatibilityMode() {
        return compatibilityMode;
    }

    /** Whether this device can merge its calls into a conference. */
    public static boolean isConferenceSupported() {
        return !compatibilityMode;
    }

    /**
     * Sets a header sent with the signed-in account's registrations (a null value removes it) and
     * registers again, so the server sees the change at once.
     */
    public static void setCustomHeader(Context context, String name, String value) {
        Core core = LinphoneManager.getCoreSafely();
        if (core == null || core.getDefaultProxyConfig() == null) {
            return;
        }
        ProxyConfig proxyConfig = core.getDefaultProxyConfig();
        proxyConfig.edit();
        proxyConfig.setCustomHeader(name, value);
        proxyConfig.done();
    }

    /** Back to the start settings, on sign-out. */
    public static void reset() {
        compatibilityMode = false;
        coreSetUp = false;
        resetCallRegistry();
    }

    // ---- call registry: per call (by Call-ID), what the SIP engine's call objects don't keep

    /** Calls being put on hold or held by this side, until their streams run again. */
    private static final Set<String> heldCallIds = ConcurrentHashMap.newKeySet();
    /** The user's answer to video on a call: true allowed, false declined. */
    private static final Map<String, Boolean> videoChoices = new ConcurrentHashMap<>();
    /** Whether the engine's first core of this sign-in was set up already. */
    private static boolean coreSetUp = false;

    private static String idOf(Call call) {
        return call.getCallLog().getCallId();
    }

    public static void onCallPausing(Call call) {
        heldCallIds.add(idOf(call));
    }

    public static void onCallPaused(Call call) {
        heldCallIds.add(idOf(call));
    }

    public static void onStreamsRunning(Call call) {
        heldCallIds.remove(idOf(call));
    }

    /** Whether this side put the call on hold (or is putting it). */
    public static boolean isHeldLocally(Call call) {
        return heldCallIds.contains(idOf(call));
    }

    /** Records the user's answer to video on the call. */
    public static void setCallVideo(Call call, boolean video) {
        videoChoices.put(idOf(call), video);
    }

    /** The user's answer to video on the call when given, else whether the call runs video now. */
    public static boolean isVideoActive(Call call) {
        Boolean choice = videoChoices.get(idOf(call));
        if (choice != null) {
            return choice;
        }
        return call.getCurrentParams() != null && call.getCurrentParams().isVideoEnabled();
    }

    /** The user allowed video on the call but the call does not run video yet. */
    public static boolean isVideoUpgradePending(Call call) {
        return Boolean.TRUE.equals(videoChoices.get(idOf(call)))
                && (call.getCurrentParams() == null || !call.getCurrentParams().isVideoEnabled());
    }

    /** The user allowed video on the call and the app may use the camera. */
    public static boolean isVideoPermissionRequested(Context context, Call call) {
        return Boolean.TRUE.equals(videoChoices.get(idOf(call)))
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Forgets every call's entries, once no call is left. */
    public static void resetCallRegistry() {
        heldCallIds.clear();
        videoChoices.clear();
    }

    /**
     * True once per sign-in, for the first core created: the audio, ringing and video setup left
     * from before is cleared then.
     */
    public static synchronized boolean needsCoreSetup() {
        if (coreSetUp) {
            return false;
        }
        coreSetUp = true;
        return true;
    }

    /** The call of the core with that Call-ID, null when none. */
    public static Call findCallById(Core core, String callId) {
        if (callId == null) {
            return null;
        }
        for (Call call : getCalls(core)) {
            if (callId.equals(idOf(call))) {
                return call;
            }
        }
        return null;
    }

    /** All calls of the core, an empty list for a null core. */
    public static List<Call> getCalls(Core lc) {
        if (lc == null || lc.getCalls() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(lc.getCalls()));
    }

    public static List<Call> getCoreCalls(Core core) {
        return getCalls(core);
    }

    public static List<Call> getCallsInStates(Core lc, Collection<Call.State> states) {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(lc)) {
            if (states.contains(call.getState())) {
                result.add(call);
            }
        }
        return result;
    }

    /** Calls of the given core in an active state (ringing, being set up or established). */
    public static List<Call> getActiveCallsOf(Core core) {
        return getCallsInStates(core, ACTIVE_STATES);
    }

    /** Calls of the running core in an active state. */
    public static List<Call> getActiveCalls() {
        return getActiveCallsOf(LinphoneManager.getCoreSafely());
    }

    /** Incoming calls not yet answered. */
    public static List<Call> getRingingCalls(Core core) {
        return getCallsInStates(core, Arrays.asList(Call.State.IncomingReceived, Call.State.IncomingEarlyMedia));
    }

    /**
     * Running calls of the current core outside any conference that are not the core's current
     * call: media should run on one call only, so these are to be put on hold.
     */
    public static List<Call> getPausableCalls() {
        List<Call> result = new ArrayList<>();
        Core lc = LinphoneManager.getCoreSafely();
        Call current = lc != null ? lc.getCurrentCall() : null;
        for (Call call : getCallsInStates(lc,
                Arrays.asList(Call.State.Connected, Call.State.StreamsRunning, Call.State.UpdatedByRemote))) {
            if (!isInConference(call) && call != current) {
                result.add(call);
            }
        }
        return result;
    }

    public static boolean isInConference(Call call) {
        return call != null && call.getConference() != null;
    }

    public static List<Call> getConferenceCalls(Core lc) {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(lc)) {
            if (isInConference(call)) {
                result.add(call);
            }
        }
        return result;
    }

    /** The username with its domain, for addresses outside the configured hosts. */
    public static String getDisplayUsername(Address address) {
        if (address == null) {
            return "";
        }
        String username = address.getUsername() == null ? "" : address.getUsername();
        String domain = address.getDomain();
        return domain == null || domain.isEmpty() ? username : username + "@" + domain;
    }

    /** The phone contact whose number is the address' username, null when none or unreadable. */
    public static Uri findContactUri(Context context, Address address, ContentResolver resolver) {
        String username = address.getUsername();
        if (username == null || username.isEmpty()
                || !PermissionChecker.hasPermissions(context, new String[]{android.Manifest.permission.READ_CONTACTS})) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(username));
        try (Cursor cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
            }
        }
        return null;
    }

    /** Shows the contact's photo, or the default picture when the contact has none. */
    public static void setContactPicture(Context context, ImageView view, Uri contactUri, int defaultResId) {
        if (contactUri != null) {
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contactUri)) {
                if (in != null) {
                    view.setImageBitmap(BitmapFactory.decodeStream(in));
                    return;
                }
            } catch (IOException e) {
                Logger2.warn("Contact photo of %s unreadable", contactUri);
            }
        }
        view.setImageResource(defaultResId);
    }

    /**
     * Sets the address' display name to the name of the phone contact whose number is the
     * address' username; leaves it unchanged when no contact matches or contacts can't be read.
     */
    public static void lookupContactName(Context context, Address address, ContentResolver resolver) {
        String username = address.getUsername();
        if (username == null || username.isEmpty()
                || !PermissionChecker.hasPermissions(context, new String[]{android.Manifest.permission.READ_CONTACTS})) {
            return;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(username));
        try (Cursor cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                address.setDisplayName(cursor.getString(0));
            }
        }
    }

    // ---- the call screen and the call list

    /** A call with a transfer partner: a consultation before an attended transfer, or the call consulted from. */
    public static boolean isConsultation(Context context, Call call) {
        return call != null && CallManager.getInstance().hasPeer(idOf(call));
    }

    /** A call to a conference room of the server. */
    public static boolean isServerConference(Call call) {
        return call != null && CallManager.isConferenceId(call.getRemoteAddress().getUsername());
    }

    /** The running core's calls to a conference room of the server. */
    public static List<Call> getServerConferenceCalls() {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(LinphoneManager.getCoreSafely())) {
            if (isServerConference(call)) {
                result.add(call);
            }
        }
        return result;
    }

    /** A call in a conference: the local one, or a server conference room. */
    public static boolean isMultiParty(Call call) {
        return isInConference(call) || isServerConference(call);
    }

    /** The local user is in a server conference room now (its call is not on hold). */
    public static boolean isConferenceInProgress() {
        for (Call call : getServerConferenceCalls()) {
            if (CallManager.isStreaming(call)) {
                return true;
            }
        }
        return false;
    }

    /** Steps out of the server conference rooms: their calls are held. */
    public static void leaveConference(Core core) {
        for (Call call : getCalls(core)) {
            if (isServerConference(call) && CallManager.isStreaming(call)) {
                call.pause();
            }
        }
    }

    /** Goes back into the server conference rooms: their held calls are resumed. */
    public static void joinConference(Core core) {
        for (Call call : getCalls(core)) {
            if (isServerConference(call) && call.getState() == Call.State.Paused) {
                call.resume();
            }
        }
    }

    public static boolean isSameCall(Call first, Call second) {
        return first != null && second != null && idOf(first).equals(idOf(second));
    }

    public static List<Call> getPausedCalls(Core core) {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(core)) {
            if (CallManager.isCallPaused(core, call)) {
                result.add(call);
            }
        }
        return result;
    }

    public static Call getFirstPausedCall(Core core) {
        List<Call> paused = getPausedCalls(core);
        return paused.isEmpty() ? null : paused.get(0);
    }

    /** The call runs video, or the far end offers it. */
    public static boolean isVideoCall(Call call) {
        return call != null && ((call.getCurrentParams() != null && call.getCurrentParams().isVideoEnabled())
                || (call.getRemoteParams() != null && call.getRemoteParams().isVideoEnabled()));
    }

    /** No video on this call: video calls are off in the app, or the call is a conference. */
    public static boolean isAudioOnly(Context context, Call call) {
        return !CallManager.isVideoUiEnabled(context) || isMultiParty(call);
    }

    /** A phone (GSM) call runs beside the app's calls. */
    public static boolean isGsmCall(Context context, Call call) {
        return CallManager.isGsmCallInProgress(context);
    }

    public static boolean isGsmActive(Context context, Core core) {
        return CallManager.isGsmCallInProgress(context);
    }

    /** The calls in no conference, local or on the server. */
    public static List<Call> getCallsOutsideConference(Core core) {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(core)) {
            if (!isMultiParty(call)) {
                result.add(call);
            }
        }
        return result;
    }

    /** The call list of the tablet layout: the calls in no conference. */
    public static List<Call> getTabletCalls(Core core) {
        return getCallsOutsideConference(core);
    }

    /** The conference page of the tablet layout: the calls of the local conference and of server rooms. */
    public static List<Call> getTabletConferenceCalls(Core core) {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(core)) {
            if (isMultiParty(call)) {
                result.add(call);
            }
        }
        return result;
    }

    /** Established calls that may join the local conference. */
    public static List<Call> getMergeableCalls(Core core) {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(core)) {
            if (!isMergeDisabled(call)) {
                result.add(call);
            }
        }
        return result;
    }

    /** Established calls that are not in a server conference room. */
    public static List<Call> getServerMergeableCalls(Core core) {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(core)) {
            if (CallManager.isCallActive(call) && !isServerConference(call)) {
                result.add(call);
            }
        }
        return result;
    }

    /** The call can't join the local conference: it is not established, or already in a conference. */
    public static boolean isMergeDisabled(Call call) {
        return !CallManager.isCallActive(call) || isMultiParty(call);
    }

    /**
     * Whether the active network carries calls in high bandwidth: any connected network other than
     * a mobile one, or a mobile network of 3.5G (HSPA, EV-DO rev. B) or faster.
     */
    public static boolean isHighBandwidth(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return false;
        }
        return info.getType() != ConnectivityManager.TYPE_MOBILE || isFastMobileSubtype(info.getSubtype());
    }

    /** Mobile network types (TelephonyManager.NETWORK_TYPE_*) fast enough for high bandwidth. */
    public static boolean isFastMobileSubtype(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            default:
                return false;
        }
    }
}
