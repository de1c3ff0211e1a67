package unnamed;

import android.content.Context;

import com.welsanor.call.CallManager;
import com.welsanor.call.LinphoneManager;

import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.Reason;

/**
 * Presenter of the calls page of the more-calls screen: lists the calls outside the conference and
 * carries out the taps on them (hold or resume, transfer, merge into the conference, end, answer,
 * decline). The screen (Listener) hears which call is chosen.
 */
public class CallsPresenter implements CallsView, MoreCalls.Listener {

    /**
     * The more-calls screen.
     */
    public interface Listener {
        /** Calls were merged: the conference page is to be shown. */
        void onShowConference();

        void onTransferRequested(String callId);

        /** The current call changed to call. */
        void onCallChanged(Call call);

        /** The user chose a call, by its position among all the core's calls. */
        void onCallSelected(int position);

        /** A call ended or was answered. */
        void onCallsChanged();
    }

    private final Context context;
    private final CallsFragment view;
    private final Core core;
    private final Listener listener;
    private Call currentCall;
    private List<Call> calls;

    public CallsPresenter(Context context, CallsFragment view, Core core, Call currentCall, Listener listener) {
        this.context = context;
        this.view = view;
        this.core = core;
        this.currentCall = currentCall;
        this.listener = listener;
        view.setPresenter(this);
    }

    /** The page is showing: draws the calls. */
    public void start() {
        calls = DeviceFeatures.isTablet(context) ? CallUtils.getTabletCalls(core) : CallUtils.getCallsOutsideConference(core);
        if (view.isActive()) {
            view.showCalls(calls, core, currentCall);
        }
    }

    @Override
    public void setCurrentCall(Call call) {
        currentCall = call;
        start();
    }

    private Call getCall(int position) {
        return calls != null && position >= 0 && position < calls.size() ? calls.get(position) : null;
    }

    @Override
    public void onCallClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            listener.onCallSelected(CallUtils.getCalls(core).indexOf(call));
        }
    }

    @Override
    public void onHoldClicked(int position) {
        Call call = getCall(position);
        if (call == null) {
            return;
        }
        if (CallManager.isCallPaused(core, call)) {
            call.resume();
            listener.onCallChanged(call);
        } else {
            call.pause();
            start();
        }
    }

    @Override
    public void onTransferClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            listener.onTransferRequested(call.getCallLog().getCallId());
        }
    }

    @Override
    public void onMergeClicked(int position) {
        Call call = getCall(position);
        if (call == null) {
            return;
        }
        if (currentCall != null && currentCall != call) {
            core.addToConference(currentCall);
        }
        core.addToConference(call);
        listener.onShowConference();
    }

    @Override
    public void onEndCallClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            call.terminate();
            listener.onCallsChanged();
        }
    }

    @Override
    public void onAnswerClicked(int position) {
        Call call = getCall(position);
        if (call == null) {
            return;
        }
        CallParams params = core.createCallParams(call);
        params.setVideoEnabled(false);
        LinphoneManager.getInstance().acceptCall(call, params);
        currentCall = call;
        listener.onCallChanged(call);
    }

    @Override
    public void onDeclineClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            call.decline(Reason.Declined);
            listener.onCallsChanged();
        }
    }
}
