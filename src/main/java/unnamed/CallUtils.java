package unnamed;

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
}
