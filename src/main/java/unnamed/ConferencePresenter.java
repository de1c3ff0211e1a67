package unnamed;

import android.content.Context;

import com.welsanor.call.CallManager;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.Core;

/**
 * Presenter of the SIP conference page of the more-calls screen: lists the calls in the
 * conference, holds or takes back the conference (the local user leaves or enters it), ends it,
 * and goes back to the conference on the call screen.
 */
public class ConferencePresenter implements CallConferenceView {

    /**
     * The more-calls screen.
     */
    public interface Listener {
        /** The call screen is to show the conference again. */
        void onExitRequested();
    }

    private final Context context;
    private final ConferenceFragment view;
    private final Core core;
    private final Listener listener;
    private FrsipCallService callService;

    public ConferencePresenter(Context context, ConferenceFragment view, Core core, FrsipCallService callService, Listener listener) {
        this.context = context;
        this.view = view;
        this.core = core;
        this.callService = callService;
        this.listener = listener;
        view.setPresenter(this);
    }

    @Override
    public void setCallService(FrsipCallService callService) {
        this.callService = callService;
    }

    private List<Call> getConferenceCalls() {
        return AppUtils.isServerConferenceEnabled(context) ? CallUtils.getServerConferenceCalls() : CallUtils.getConferenceCalls(core);
    }

    @Override
    public void refresh() {
        if (!view.isActive()) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (Call call : getConferenceCalls()) {
            names.add(CallManager.getRemoteDisplayName((FrsipApplication) context.getApplicationContext(), call));
        }
        view.showParticipants(names, core.isInConference());
    }

    /** The local user leaves the conference (holds it) or enters it again. */
    public void toggleHold() {
        if (core.isInConference()) {
            core.leaveConference();
        } else {
            core.enterConference();
        }
        if (callService != null) {
            callService.updateNotification();
        }
        refresh();
    }

    public void endConference() {
        core.terminateConference();
        if (callService != null) {
            callService.updateNotification();
        }
        refresh();
    }

    public void showConference() {
        if (!getConferenceCalls().isEmpty()) {
            listener.onExitRequested();
        }
    }
}
