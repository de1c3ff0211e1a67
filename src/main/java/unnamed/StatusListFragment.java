/*
 * The parent's row list is reused here for call statuses. A parallel list of status ids lets a
 * row's position lead back to its status. StatusPresenterImpl fills the list through showStatuses
 * and drives the refresh spinner. A pull-down goes back to that presenter's refresh, and a tap
 * opens the editor in the hosting activity.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welsanor.settings.number.status.FrsipStatusActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of call statuses; a tap opens the status in the editor, pulling down reloads the list.
 */
public class StatusListFragment extends StatusFragment {

    public StatusPresenter listPresenter;
    /**
     * Holds the ids in the same order as the rows and is rebuilt on each showStatuses.
     */
    public final List<String> statusIds = new ArrayList<>();

    public static StatusFragment newInstance() {
        return new StatusListFragment();
    }

    public void setListPresenter(StatusPresenter presenter) {
        this.listPresenter = presenter;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listPresenter != null) listPresenter.refresh();
            }
        });
        return view;
    }

    /**
     * Load results that arrive after the fragment is detached or its view destroyed check this
     * before touching any view.
     */
    public boolean isActive() {
        return isAdded() && getView() != null;
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) refreshLayout.setRefreshing(refreshing);
    }

    public void showStatuses(List<CallStatus> statuses) {
        statusIds.clear();
        List<String[]> rows = new ArrayList<>();
        for (CallStatus status : statuses) {
            statusIds.add(status.getId());
            rows.add(new String[]{status.getName(), status.getDescription()});
        }
        // -1 keeps the current scroll position.
        setRows(rows, -1);
    }

    public void showError(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRowClicked(int index) {
        // Taps outside the id list, or in a host other than FrsipStatusActivity, are ignored.
        // Unlike the parent there is no add row, and the presenter is not consulted.
        if (index < statusIds.size() && getActivity() instanceof FrsipStatusActivity) {
            ((FrsipStatusActivity) getActivity()).openEditor(statusIds.get(index));
        }
    }
}
