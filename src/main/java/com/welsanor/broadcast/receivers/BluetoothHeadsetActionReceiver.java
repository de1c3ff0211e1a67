/*
 * Reacts to A2DP headset connection changes by enabling or disabling the call answerer, but only
 * when a call manager exists and either push-to-talk is on or at least one call is present. A
 * connected headset disables it. A disconnected one enables it when there is no current call, for
 * a video call outside a conference, or while push-to-talk is active, and otherwise disables it
 * for the current call.
 */
package com.welsanor.broadcast.receivers;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.CallAnswerer;
import unnamed.CallUtils;
import unnamed.DeviceFeatures;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;

/**
 * Receives A2DP connection state changes and routes the call audio accordingly.
 */

public final class BluetoothHeadsetActionReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {

        Logger2.debug("Bluetooth connected received");


        LinphoneManager manager = LinphoneManager.getInstance();
        final Core core = LinphoneManager.getCoreSafely();

        if (manager == null) {
            return;
        }

        // These checks run before the action is compared, so they gate every broadcast this
        // receiver gets.
        if (!DeviceFeatures.isPttEnabled(context)
                && CallUtils.getCalls(core).size() <= 0) {

            Logger2.debug("Bluetooth connected but app has neither have PTT nor ongoing calls. ignoring.");
            return;
        }

        Logger2.debug("Bluetooth connected. Routing audio to BT headset");

        if (Intrinsics.areEqual(intent.getAction(), BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {

            // A missing state extra counts as disconnected; states such as connecting match no
            // case and do nothing.
            switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {

                case BluetoothProfile.STATE_CONNECTED:

                    CallAnswerer.Companion.disable(null, false);
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:

                    // The core can be null here, in which case the no-call branch is taken.
                    Call call = core != null ? core.getCurrentCall() : null;
                    if (call != null) {
                        if ((call.getCurrentParams().isVideoEnabled() && call.getConference() == null) || manager.isPttActive) {

                            CallAnswerer.Companion.enable(call, false);

                        } else {
                            CallAnswerer.Companion.disable(call, false);
                        }
                    } else {
                        CallAnswerer.Companion.enable(null, false);
                    }

                    break;
            }
        }
    }
}
