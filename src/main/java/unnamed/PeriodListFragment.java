/*
 * Keeps the last period list and scroll target passed to showPeriods, and redraws them whenever a
 * RecyclerView exists. The view is built in code with a vertical LinearLayoutManager.
 * onDestroyView clears recyclerView, so between views showPeriods only stores the data and the
 * next onCreateView shows it. Each resume calls presenter.start, once a presenter has been set.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;
import com.welsanor.settings.timeslot.TimeslotAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The periods of the slot being edited, one row each (title and description, as in the time slot
 * list). A tap on a row hands its position to the presenter. The periods are kept here, so a list
 * published before the view exists is shown once it does.
 */
public class PeriodListFragment extends Fragment implements PeriodListView {

    public PeriodListPresenter presenter;
    public RecyclerView recyclerView;
    public List<TimeslotAdapter.TimeslotItem> periods = new ArrayList<>();
    /**
     * Index to scroll to after drawing; a value outside 0..size-1, such as -1, leaves the scroll
     * position alone.
     */
    public int updatedIndex = 0;

    public static PeriodListFragment newInstance() {
        return new PeriodListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        showItems();
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) presenter.start();
    }

    @Override
    public void setPresenter(PeriodListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showPeriods(List<TimeslotAdapter.TimeslotItem> periods, int updatedIndex) {
        // The list reference is kept as given and is not copied here.
        this.periods = periods;
        this.updatedIndex = updatedIndex;
        if (recyclerView != null) showItems();
    }

    private void showItems() {
        // Each call installs a new TimeslotAdapter over the current list instead of notifying the
        // old one.
        recyclerView.setAdapter(new TimeslotAdapter(recyclerView.getContext(), R.layout.adapter_timeperiod, periods,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tapped row's adapter position, or NO_POSITION when the view is no
                        // longer bound; that case is ignored.
                        int position = recyclerView.getChildAdapterPosition(view);
                        if (presenter != null && position != RecyclerView.NO_POSITION) {
                            presenter.onPeriodClick(position);
                        }
                    }
                }));
        // With three periods, updatedIndex 2 scrolls to the last row, while 3 skips the scroll.
        if (updatedIndex >= 0 && updatedIndex < periods.size()) {
            recyclerView.scrollToPosition(updatedIndex);
        }
    }
}
