/*
 * bind stores the repository and the list fragment and registers this presenter with the fragment;
 * it must come before start or refresh does anything. start shows the spinner and asks the
 * repository for the statuses. On an answer it fills the list; on a failure it shows an error
 * toast. refresh clears the repository cache first unless offline, then loads again.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welsanor.com.root.R;

/**
 * Loads the call statuses from the {@link ScheduleRepository} into the status list.
 */
public class StatusPresenterImpl implements StatusPresenter {

    /** True when the statuses are kept on the device, so there is no server to fetch again. */
    public final boolean offline;
    public ScheduleRepository repository;
    public StatusListFragment view;

    public StatusPresenterImpl(boolean offline) {
        this.offline = offline;
    }

    public static StatusPresenter newInstance(boolean offline) {
        return new StatusPresenterImpl(offline);
    }

    @Override
    public void bind(ScheduleRepository repository, StatusListFragment view) {
        this.repository = repository;
        this.view = view;
        view.setListPresenter(this);
    }

    @Override
    public void refresh() {
        if (!offline) repository.clearCache();
        start();
    }

    @Override
    public void start() {
        // Before bind both fields are null, and nothing loads.
        if (repository == null || view == null) return;
        if (view.isActive()) view.setRefreshing(true);
        repository.loadStatuses(new StatusListener() {
            @Override
            public void onStatusesLoaded(Map<String, CallStatus> statuses) {
                // The answer may come after the fragment has left the screen; in that case it is
                // dropped.
                if (!view.isActive()) return;
                // Rows follow the iteration order of the returned map.
                List<CallStatus> list = new ArrayList<>(statuses.values());
                view.showStatuses(list);
                view.setRefreshing(false);
            }

            @Override
            public void onLoadFailed(boolean permissionRequired, String error) {
                if (!view.isActive()) return;
                view.setRefreshing(false);
                Context context = view.requireContext();
                // A permission failure shows a fixed message instead of the error text passed in.
                view.showError(permissionRequired ? context.getString(R.string.numbering_plan_no_permission_message) : error);
            }
        });
    }
}
