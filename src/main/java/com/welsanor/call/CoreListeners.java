/*
 * Declares callback interfaces for core events: registration, global state, call state, call media
 * and info messages. CompositeListener combines the global-state, call-state and media callbacks
 * with hooks for ringtone and media-player handling.
 */
package com.welsanor.call;

import android.media.MediaPlayer;
import android.media.Ringtone;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * Groups the different Core Listener interfaces for handling core events
 */

public interface CoreListeners {
    /**
     * An implementer must provide the three inherited callbacks plus the four declared here. It
     * does not extend RegistrationListener, so registration events reach it only through
     * onRegistrationDetail.
     */
    interface CompositeListener extends GlobalStateListener, CallStateListener, CallMediaListener {

        void onRegistrationDetail(ProxyConfig cfg, RegistrationState state, String message);

        void onStreamReady();

        Ringtone getRingtone();

        void onMediaPlayerPrepared(MediaPlayer mp);

    }

    interface RegistrationListener extends CoreListeners {
        void onRegistrationChanged(ProxyConfig proxyConfig, RegistrationState state);
    }

    interface GlobalStateListener extends CoreListeners {
        void onGlobalStateChanged2(GlobalState state, String message);
    }

    interface CallStateListener extends CoreListeners {
        void onCallStateChanged2(Call wantedCall, Call.State state, String callMessage);
    }

    interface CallMediaListener extends CoreListeners {
        void onCallMediaChanged(Call call, boolean encrypted, String authenticationToken);
    }

    /**
     * This is the only nested interface that does not extend CoreListeners, so an implementer
     * cannot be held as a CoreListeners reference.
     */
    interface InfoMessageListener {
        void onInfoMessage(Core core, Call call, InfoMessage iM);
    }
}
