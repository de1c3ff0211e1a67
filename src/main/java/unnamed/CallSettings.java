package unnamed;

import android.content.Context;

import com.welsanor.call.CallManager;

import org.linphone.core.CallParams;
import org.linphone.core.Core;

/**
 * The user's call settings as they apply to the parameters of a call: video stays on only while
 * the app offers video calls (CallManager.isVideoUiEnabled) and the core has video enabled. One
 * process-wide object; it reads the settings each time, so a change applies to the next call.
 */
public final class CallSettings {

    private static final CallSettings INSTANCE = new CallSettings();

    private CallSettings() {
    }

    public static CallSettings getInstance() {
        return INSTANCE;
    }

    /** Turns video off in params when the settings do not allow it; never turns it on. */
    public void applyToParams(Core core, CallParams params) {
        Context context = CallManager.appContext;
        boolean videoAllowed = context != null && CallManager.isVideoUiEnabled(context) && core.isVideoEnabled();
        if (!videoAllowed) {
            params.setVideoEnabled(false);
        }
    }
}
