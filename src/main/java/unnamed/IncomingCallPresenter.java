package unnamed;

import android.content.Context;
import android.webkit.URLUtil;

import com.welsanor.call.CallManager;
import com.welsanor.call.CallScreenListener;
import com.welsanor.call.LinphoneManager;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;

/**
 * Presenter of a ringing incoming call on the call screen: shows the caller (and the caller's
 * ringing page, X-NC-URI-Ringing), answers the call with or without video, declines it, and mutes
 * the ringing. The call screen (Listener) hears when the call was answered and shows the call.
 */
public class IncomingCallPresenter {

    /**
     * The call screen hosting the incoming call.
     */
    public interface Listener extends CallScreenListener.IncomingOptionsListener {
        void onIncomingCallAnswered2(Call call, boolean isVideoCall);
    }

    private final Context context;
    private final CallFragmentBase view;
    private final Core core;
    private final Call call;
    private final Listener listener;

    /** Whether the caller's ringing page is shown. */
    private boolean webShown = false;

    public IncomingCallPresenter(Context context, CallFragmentBase view, Core core, Call call, boolean isTablet, Listener listener) {
        this.context = context;
        this.view = view;
        this.core = core;
        this.call = call;
        this.listener = listener;
        view.setPresenter(this);
    }

    /** The view is showing: fills in the caller and the ringing page. */
    public void start() {
        if (call == null || !view.isActive()) {
            return;
        }
        String number = call.getRemoteAddress().getUsername();
        if (context.getApplicationContext() instanceof FrsipApplication) {
            view.showCallerName(CallManager.getRemoteDisplayName((FrsipApplication) context.getApplicationContext(), call));
        }
        view.showCallerNumber(number);

        String ringingUrl = CallHeaderCache.getInstance().getHeader(number, "X-NC-URI-Ringing");
        if (DeviceFeatures.isCustomHeadersEnabled() && URLUtil.isNetworkUrl(ringingUrl)) {
            webShown = true;
            view.showWebPage(ringingUrl);
            listener.showIncomingOptions();
        }
    }

    public void setCallerName(String name) {
        if (view.isActive()) {
            view.showCallerName(name);
        }
    }

    /** Whether the caller's ringing page is on screen. */
    public boolean isFragmentReady() {
        return webShown;
    }

    public void hideWeb() {
        webShown = false;
        if (view.isActive()) {
            view.hideWebPage();
        }
        listener.hideIncomingOptions();
    }

    /** Silences the ringing; the call keeps ringing on the caller's side. */
    public void toggleMute() {
        if (LinphoneManager.isInstanceCreated()) {
            LinphoneManager.getInstance().stopRingingAll();
        }
        listener.hideMuteButton();
    }

    /** Answers the call, with video when isVideoCall. */
    public void setVideoFromIncoming(boolean isVideoCall) {
        if (call == null || call.getState() != Call.State.IncomingReceived) {
            return;
        }
        CallParams params = core.createCallParams(call);
        params.setVideoEnabled(isVideoCall);
        LinphoneManager.getInstance().acceptCall(call, params);
        listener.onIncomingCallAnswered2(call, isVideoCall);
    }

    public void declineCall() {
        if (call != null && call.getState() == Call.State.IncomingReceived) {
            call.terminate();
        }
        listener.resetIncomingOptions();
    }
}
