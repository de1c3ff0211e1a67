package unnamed;

import android.app.Application;

import com.welsanor.frsipacute.settings.schedule.TodayScheduleActivity;
import com.welsanor.frsipacute.settings.status.StatusActivity;
import com.welsanor.frsipacute.settings.timeslot.TimeslotActivity;
import com.welsanor.settings.schedule.RootTodayScheduleActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;

/**
 * The app's presenter of the schedule tab ({@link ScheduleFragment}): it opens this app's today
 * schedule, time slot and status screens from the first three rows and offers the forwarding
 * destinations from the fourth (current status) row.
 */
public class SchedulePresenter extends SettingsPresenter {

    public SchedulePresenter(Application application,
                             SettingsView view, ScheduleRepository service,
                             boolean voiceEnabled, boolean allowCallback, boolean notifyEnabled,
                             boolean offline, boolean hangupOnBack, boolean preloaded,
                             CallActionListener listener, PermissionRequester chooser) {
        super(application, view, service, voiceEnabled, allowCallback, notifyEnabled, offline,
                hangupOnBack, preloaded, listener, chooser);
    }

    @Override
    public Class<? extends RootStatusActivity> getStatusActivityClass() {
        return StatusActivity.class;
    }

    @Override
    public Class<? extends RootTimeslotActivity> getTimeslotActivityClass() {
        return TimeslotActivity.class;
    }

    @Override
    public Class<? extends RootTodayScheduleActivity> getTodayScheduleActivityClass() {
        return TodayScheduleActivity.class;
    }

    @Override
    public void onFirstPreferenceClick() {
        view.openActivity(getFrsipTodayScheduleClass());
    }

    @Override
    public void onSecondPreferenceClick() {
        view.openActivity(getFrsipTimeslotClass());
    }

    @Override
    public void onThirdPreferenceClick() {
        view.openActivity(getFrsipStatusClass());
    }

    /**
     * The current status row: the destinations are loaded when none are known yet, and the view
     * offers them (at once, or as soon as they arrive).
     */
    @Override
    public void onFourthPreferenceClick() {
        if (displayNames.isEmpty()) {
            loadContacts();
        }
        view.showDestinationChooser();
    }
}
