/*
 * Loads the call statuses each time the dialog is built and keeps them in the order of the loaded
 * map's values, so a spinner position indexes both the names shown and the statuses list. Applying
 * turns the two calendars into year, one-based month, day, hour and minute, and sends them with
 * the chosen status id. Permission failures go to the listener; other failures show in the dialog
 * while it is attached.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Presenter of the {@link OverrideDialogFragment}: offers the statuses of the
 * {@link ScheduleRepository} and sends the chosen override for the chosen period.
 */
public class OverrideDialogPresenter implements BasePresenter {

    public interface OverrideDialogListener {
        void onOverrideApplied();

        void onPermissionDenied();
    }

    public final Context context;
    public final OverrideDialogFragment view;
    public final ScheduleRepository repository;
    public final OverrideDialogListener listener;
    public final List<CallStatus> statuses = new ArrayList<>();

    public OverrideDialogPresenter(Context context, OverrideDialogFragment view, ScheduleRepository repository,
                                   OverrideDialogListener listener) {
        this.context = context;
        this.view = view;
        this.repository = repository;
        this.listener = listener;
        // Registers itself on the fragment, which then calls start while building the dialog and
        // onApply on OK.
        view.setPresenter(this);
    }

    @Override
    public void start() {
        repository.loadStatuses(new StatusListener() {
            @Override
            public void onStatusesLoaded(Map<String, CallStatus> loaded) {
                // Cleared first so a repeated load replaces the statuses instead of adding
                // duplicates.
                statuses.clear();
                statuses.addAll(loaded.values());
                // Names are built in the same order as statuses, so spinner position i matches
                // statuses.get(i).
                List<String> names = new ArrayList<>();
                for (CallStatus status : statuses) {
                    names.add(status.getName());
                }
                if (view.isActive()) view.showStatuses(names);
            }

            @Override
            public void onLoadFailed(boolean permissionRequired, String error) {
                // A permission failure goes to the listener even when the dialog is no longer
                // attached.
                if (permissionRequired) {
                    listener.onPermissionDenied();
                } else if (view.isActive()) {
                    view.showError(error);
                }
            }
        });
    }

    /**
     * Sends the override with the status at statusIndex from start until end.
     */
    public void onApply(int statusIndex, Calendar start, Calendar end) {
        // Ignores -1 from an empty spinner or a position past the loaded statuses.
        if (statusIndex < 0 || statusIndex >= statuses.size()) return;
        // Calendar.MONTH is zero-based, hence the +1: a calendar holding month index 2 sends 3.
        // Seconds are not sent.
        repository.createOverride(statuses.get(statusIndex).getId(),
                start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH),
                start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE),
                end.get(Calendar.YEAR), end.get(Calendar.MONTH) + 1, end.get(Calendar.DAY_OF_MONTH),
                end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), new OverrideCallback() {
                    @Override
                    public void onSuccess() {
                        // Dismisses only while attached, but the listener is told of success
                        // either way.
                        if (view.isActive()) view.dismiss();
                        listener.onOverrideApplied();
                    }

                    @Override
                    public void onError(boolean isPermissions, String message) {
                        if (isPermissions) {
                            listener.onPermissionDenied();
                        } else if (view.isActive()) {
                            view.showError(message);
                        }
                    }
                });
    }
}
