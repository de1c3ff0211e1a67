package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers over the calls of a Linphone core: lists of calls filtered by state or by
 * conference membership, and the username shown for an address.
 */
public final class CallUtils {

    /** States of an established call, whether running, on hold or being updated. */
    private static final List<Call.State> ACTIVE_STATES = Arrays.asList(
            Call.State.Connected,
            Call.State.StreamsRunning,
            Call.State.Pausing,
            Call.State.Paused,
            Call.State.PausedByRemote,
            Call.State.Resuming,
            Call.State.UpdatedByRemote);

    private CallUtils() {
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

    /** Established calls of the given core. */
    public static List<Call> getActiveCallsOf(Core core) {
        return getCallsInStates(core, ACTIVE_STATES);
    }

    /** Established calls of the running core. */
    public static List<Call> getActiveCalls() {
        return getActiveCallsOf(LinphoneManager.getCoreSafely());
    }

    /** Incoming calls not yet answered. */
    public static List<Call> getRingingCalls(Core core) {
        return getCallsInStates(core, Arrays.asList(Call.State.IncomingReceived, Call.State.IncomingEarlyMedia));
    }

    /** Running calls of the current core outside any conference, which can be put on hold. */
    public static List<Call> getPausableCalls() {
        List<Call> result = new ArrayList<>();
        for (Call call : getCallsInStates(LinphoneManager.getCoreSafely(),
                Arrays.asList(Call.State.Connected, Call.State.StreamsRunning, Call.State.UpdatedByRemote))) {
            if (!isInConference(call)) {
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
}
