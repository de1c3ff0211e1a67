package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.CallAnswerer;
import unnamed.CallUtils;
import unnamed.Logger2;

/**
 * Wired headset plugged in or pulled out during calls: the call's sound goes to the headset, or
 * back to a Bluetooth headset or the earpiece.
 */
public class HeadsetActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }
        Core core = LinphoneManager.getCoreSafely();
        if (core == null || CallUtils.getCalls(core).isEmpty()) {
            return;
        }
        Call call = core.getCurrentCall();
        boolean plugged = intent.getIntExtra("state", 0) == 1;
        Logger2.debug("Wired headset %s", plugged ? "plugged" : "unplugged");
        if (plugged) {
            CallAnswerer.Companion.routeToHeadset(call, false);
        } else {
            CallAnswerer.Companion.disable(call, false);
        }
    }
}
