package com.welsanor.call;

import org.linphone.core.Call;

import unnamed.CallViewListener;

/**
 * The call screen: it hears the SIP engine's call state changes (registered with
 * LinphoneManager.addListener) and the swipe buttons that answer or decline a ringing call.
 */
public interface CallScreenListener extends CoreListeners.CallStateListener, CallViewListener {

    /**
     * Requests of the in-call controls that the call screen carries out.
     */
    interface ControlsListener {
        /** A held call was taken back. */
        void onCallResumed2(Call call);
    }

    /**
     * The options shown over the incoming call screen (mute the ringing, hide the web page).
     */
    interface IncomingOptionsListener {
        void hideIncomingOptions();

        void showIncomingOptions();

        void hideMuteButton();

        void resetIncomingOptions();
    }
}
