package unnamed;

import com.welsanor.call.service.FrsipCallService;

/**
 * What the more-calls screen asks of its SIP conference page (ConferencePresenter). Not the
 * meet-me ConferenceView.
 */
public interface CallConferenceView {

    void setCallService(FrsipCallService callService);

    /** The conference's calls changed: the page is drawn again. */
    void refresh();
}
