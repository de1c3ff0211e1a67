package com.welsanor.call.broadcast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.Core;

import unnamed.Logger2;

/**
 * Follows the screen for the SIP engine's keep-alives: they run while the screen is on, and stop
 * while it is off so the device can sleep. Turning the screen on also refreshes the
 * registrations, which may have lapsed meanwhile.
 */
public final class KeepAliveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Core core = LinphoneManager.getCoreSafely();
        if (core == null) {
            return;
        }
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Logger2.debug("Screen on: keep-alive enabled");
            core.setKeepAliveEnabled(true);
            core.refreshRegisters();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Logger2.debug("Screen off: keep-alive disabled");
            core.setKeepAliveEnabled(false);
        }
    }
}
