/*
 * Loads one request's worth of the signed-in user's alarms and drives its view through loading,
 * result and error states. The constructor registers the presenter with the view. Each load stores
 * its missed-only flag, so reload repeats the same query. The request passes 0 and PAGE_SIZE and
 * the username read from the profile at call time.
 */
package unnamed;

import android.content.Context;

import com.welsanor.frsipacute.network.AlertListFetcher;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.ArrayList;

/**
 * Loads the signed-in user's alarm history (all alarms or the missed ones) for its view.
 */
public class AlarmHistoryPresenter {

    /** How many alarms one load asks for. */
    public static final int PAGE_SIZE = 100;

    public final Context context;
    public final AlarmHistoryView view;
    public boolean missedOnly = false;

    public AlarmHistoryPresenter(Context context, AlarmHistoryView view) {
        // Only the application context is kept, so a presenter that outlives its screen does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        this.view = view;
        // The view receives this presenter before any load can run.
        view.setPresenter(this);
    }

    public void load(boolean missedOnly) {
        // Stored before the request starts, so a reload made while this load is in flight repeats
        // the same filter.
        this.missedOnly = missedOnly;
        view.showLoading(true);
        AlertListFetcher.companion.fetchAlertList(context, 0, PAGE_SIZE, Profile.getUsername(context), missedOnly,
                new AlertListFetcher.AlertListCallback() {
                    @Override
                    public void onAlertsFetched(ArrayList<AlarmHistory> alarms) {
                        // The loading indicator is cleared on both outcomes, before the result or
                        // error is shown.
                        view.showLoading(false);
                        view.showAlarms(alarms);
                    }

                    @Override
                    public void onError(String message) {
                        view.showLoading(false);
                        view.showError(message);
                    }
                });
    }

    public void reload() {
        load(missedOnly);
    }
}
