/*
 * Each Telecom request is carried out on the SIP call, looked up fresh by Call-ID in the Linphone
 * core. The connection's own Telecom state is set whether or not that call still exists. Answer
 * and unhold mark it active, and hold marks it on hold. Reject, disconnect and abort all end
 * through one path, each with its own disconnect cause; that path also removes the connection from
 * LinphoneManager's phoneAccounts and destroys it.
 */
package unnamed;

import android.telecom.Connection;
import android.telecom.DisconnectCause;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.Call;
import org.linphone.core.Core;

/**
 * The Telecom side of one SIP call (found by its Call-ID): what the system asks of the
 * connection (answer, reject, hang up, hold) is done on the SIP call.
 */
public class TelecomConnection extends Connection {

    private final String callId;

    public TelecomConnection(String callId) {
        this.callId = callId;
        // Being self-managed means the app, not the system dialer, shows the call's UI.
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
        setAudioModeIsVoip(true);
    }

    public String getCallId() {
        return callId;
    }

    private Call findCall() {
        Core core = LinphoneManager.getCoreSafely();
        // The result is null when the core is gone or no call has this Call-ID.
        return core != null ? CallUtils.findCallById(core, callId) : null;
    }

    @Override
    public void onAnswer() {
        Call call = findCall();
        Logger2.info("[Telecom Connection] answer %s", callId);
        if (call != null) {
            call.acceptWithParams(null);
        }
        setActive();
    }

    @Override
    public void onReject() {
        Logger2.info("[Telecom Connection] reject %s", callId);
        end(new DisconnectCause(DisconnectCause.REJECTED));
    }

    @Override
    public void onDisconnect() {
        Logger2.info("[Telecom Connection] disconnect %s", callId);
        end(new DisconnectCause(DisconnectCause.LOCAL));
    }

    @Override
    public void onAbort() {
        end(new DisconnectCause(DisconnectCause.CANCELED));
    }

    @Override
    public void onHold() {
        Call call = findCall();
        if (call != null) {
            call.pause();
        }
        setOnHold();
    }

    @Override
    public void onUnhold() {
        Call call = findCall();
        if (call != null) {
            call.resume();
        }
        setActive();
    }

    private void end(DisconnectCause cause) {
        Call call = findCall();
        if (call != null) {
            call.terminate();
        }
        // The registry is released only if this connection was still in the list, so a second end
        // does not release it twice.
        if (LinphoneManager.isInstanceCreated() && LinphoneManager.getInstance().phoneAccounts.remove(this)) {
            ConnectionRegistry.release();
        }
        setDisconnected(cause);
        // destroy comes after setDisconnected, so Telecom gets the cause before the connection
        // goes away.
        destroy();
    }
}
