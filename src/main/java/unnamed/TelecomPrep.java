package unnamed;

import android.telecom.DisconnectCause;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.Core;

import java.util.ArrayList;

/**
 * Readies the Telecom side before the app's phone account is (re)registered: connections kept
 * for calls the SIP engine no longer has are ended, so the new account starts clean.
 */
public final class TelecomPrep {

    private TelecomPrep() {
    }

    public static void ensureReady() {
        if (!LinphoneManager.isInstanceCreated()) {
            return;
        }
        LinphoneManager manager = LinphoneManager.getInstance();
        Core core = LinphoneManager.getCoreSafely();
        for (TelecomConnection connection : new ArrayList<>(manager.phoneAccounts)) {
            if (core == null || CallUtils.findCallById(core, connection.getCallId()) == null) {
                Logger2.info("[Telecom Helper] Ending stale connection of call %s", connection.getCallId());
                manager.phoneAccounts.remove(connection);
                ConnectionRegistry.release();
                connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                connection.destroy();
            }
        }
    }
}
