package unnamed;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Event;
import org.linphone.core.SubscriptionState;

/**
 * A flavor's own handling of SIP engine events, which RootService.getLinphoneConfig() hands to
 * LinphoneManager: every call state change, and every change of a subscription's state (such as
 * the NOTIFYs of the healthcare alerts).
 */
public interface CallEventListener {
    void onCallStateChanged(Core lc, Call call, Call.State cstate, String message);

    void onNotifyReceived(Core lc, Event ev, SubscriptionState state);
}
