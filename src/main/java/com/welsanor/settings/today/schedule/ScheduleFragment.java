package com.welsanor.settings.today.schedule;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welsanor.settings.R;

import java.util.List;

import unnamed.BasePresenter;
import androidx.core.content.ContextCompat;

/**
 * View for schedule information and present it in a list. It has a corresponding adapter
 * {@link TodayScheduleAdapter}
 */
public abstract class ScheduleFragment extends Fragment implements ScheduleView {

  public BasePresenter presenter;
  public RecyclerView recyclerView;
  public TodayScheduleAdapter adapter;
  public SectionScheduleAdapter timeSlotAdapter;
  public SwipeRefreshLayout swipeLayout;

  /**
   * Controls the swipe layout's refreshing status. Posts the change on the layout view.
   *
   * @param value true for show loading, false otherwise.
   */
  private void setRefreshingState(final boolean value) {
    // Posted to the layout, so the change runs later from its queue instead of inside the caller.
    swipeLayout.post(new Runnable() {
      @Override
      public void run() {
        swipeLayout.setRefreshing(value);
      }
    });
  }

  /**
   * Show schedule error message.
   *
   * @param message Error message to show.
   */
  @Override
  public void showError(String message) {
    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads every time this runs. The presenter must already be set, which SchedulePresenter's
    // constructor does through setPresenter.
    presenter.start();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Loads only when the page becomes visible and has no schedules yet, so switching tabs does
    // not repeat a finished load.
    if (isVisible() && isVisibleToUser && ((SchedulePresenter) presenter).isEmpty()) {
      presenter.start();
    }
  }

  @Override
  public void setPresenter(BasePresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public boolean isViewAttached() {
    return isAdded();
  }

  /**
   * Shows or hides the refresh indicator once the view and layout exist.
   *
   * @param value Status value for refresh layout.
   */
  @Override
  public void setRefreshing(boolean value) {
    // Calls that arrive before the view and layout exist, or after they are gone, are dropped.
    if (getView() != null && swipeLayout != null) {
      setRefreshingState(value);
    }
  }

  /**
   * Displays the schedule entries in the list.
   *
   * @param adapterItems       Status entries displayed on the list
   * @param schedules          Schedules for this day
   * @param currentPositionRow Row position for current time slot
   */
  @Override
  public void showSchedule(List<TodayScheduleAdapter.ScheduleItem> adapterItems,
                           List<SectionScheduleAdapter.SectionItem> schedules,
                           int currentPositionRow) {
    // New adapters are built on every load instead of updating the old ones. Rows get no click
    // listener.
    adapter = new TodayScheduleAdapter(getContext(), adapterItems, null);
    timeSlotAdapter = createTimeSlotAdapter(getContext(), adapter);
    timeSlotAdapter.setSections(schedules.toArray(new SectionScheduleAdapter.SectionItem[schedules.size()]));
    recyclerView.setAdapter(timeSlotAdapter);
    // Scrolls to the first row of the active schedule. That row is 0 when no schedule is active.
    recyclerView.scrollToPosition(currentPositionRow);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    recyclerView = getView().findViewById(R.id.rvStatus);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    swipeLayout = getView().findViewById(R.id.srlTodaySchedule);
    // A resource of 0 falls back to black. The same colour fills all three scheme colours.
    int refreshColor = getRefreshColorRes() == 0 ? android.R.color.black : getRefreshColorRes();
    swipeLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), refreshColor), ContextCompat.getColor(getActivity(), refreshColor),
        ContextCompat.getColor(getActivity(), refreshColor));
    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Pull to refresh reloads through the presenter.
        presenter.start();
      }
    });
  }

  /**
   * @return refresh color
   */
  public abstract int getRefreshColorRes();

  /**
   * Creates the time slot adapter.
   *
   * @param context Context to create the adapter.
   * @param adapter Adapter with the status entries.
   * @return New instance of implemented SectionScheduleAdapter adapter.
   */
  public abstract SectionScheduleAdapter createTimeSlotAdapter(Context context, RecyclerView.Adapter adapter);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_status, container, false);
  }
}
