package unnamed;

import com.welsanor.frsipacute.meet.me.ConferenceActivity;
import com.welsanor.meetMe.conference.FrsipConferenceActivity;

/** The dialer of the main screen; its conference button opens the flavor's conference screen. */
public class AppDialerFragment extends DialerFragment {
    @Override
    public Class<? extends FrsipConferenceActivity> getConferenceActivityClass() {
        return ConferenceActivity.class;
    }
}
