package unnamed;

import androidx.lifecycle.ViewModel;

import com.welsanor.call.service.FrsipCallService;

/**
 * Keeps a call screen's connection to the bound call service across configuration changes:
 * the service while bound, null before binding and after the service went away.
 */
public class CallViewModel extends ViewModel {

    private FrsipCallService callService;

    public FrsipCallService getCallService() {
        return callService;
    }

    public void setService(FrsipCallService service) {
        this.callService = service;
    }

    public void clearService() {
        this.callService = null;
    }
}
