/*
 * Loads the schedule list from the repository and flattens it into list rows for the view. The
 * result is one section per schedule with that schedule's entries as rows, plus the row index to
 * scroll to. The mode value chooses which entries of each CallStatus are listed. Each load result
 * or error first notifies the OverrideListener and then updates the view only while it is
 * attached.
 */
package com.welsanor.settings.today.schedule;

import android.content.Context;

import com.welsanor.settings.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BasePresenter;
import unnamed.CallStatus;
import unnamed.ScheduleEntry;
import unnamed.ScheduleListener;
import unnamed.ScheduleRepository;
import unnamed.TimelineEntry;

/**
 * Loads the schedule transforming it to time slots in order to present it on the UI.
 */
public class SchedulePresenter implements BasePresenter {

  public final ScheduleView view;
  /**
   * This flag is true only when the last load reported active index 0. It is reset to false at the
   * start of every load.
   */
  public boolean active = false;
  public Context context;
  public ScheduleRepository repository;
  public List<? extends TimelineEntry> scheduleItems;
  public int mode;
  /**
   * The value is kept from earlier loads unless a new load finds an active schedule with a
   * non-empty label.
   */
  public TimelineEntry currentSchedule;
  public OverrideListener listener;

  public SchedulePresenter(Context context, ScheduleView view, ScheduleRepository repository,
                           int mode, OverrideListener listener) {
    this.context = context;
    this.view = view;
    // Binds this presenter to the view, so the fragment's refresh and resume calls come back to
    // start().
    this.view.setPresenter(this);
    this.repository = repository;
    this.mode = mode;
    this.listener = listener;
  }

  /**
   * @return true if schedule is empty, false otherwise
   */
  public boolean isEmpty() {
    return scheduleItems == null || scheduleItems.size() == 0;
  }

  /**
   * @return current active schedule
   */
  public TimelineEntry getCurrentSchedule() {
    return currentSchedule;
  }

  public boolean hasActiveOverride() {
    return active;
  }

  /**
   * Loads the schedules and maps it to {@link ScheduleEntry}.
   */
  @Override
  public void start() {
    view.setRefreshing(true);
    active = false;
    repository.loadScheduleList(new ScheduleListener() {
      @Override
      public void onScheduleList(List<? extends TimelineEntry> schedules, int activeScheduleIndex) {
        active = activeScheduleIndex == 0;
        scheduleItems = schedules;
        List<TodayScheduleAdapter.ScheduleItem> adapterItems = new ArrayList<>();
        List<SectionScheduleAdapter.SectionItem> sectionItems = new ArrayList<>();
        int scheduleRow = 0;
        // Number of rows added for the previous schedule
        int previousRows = 0;
        int currentRow = 0;
        for (int i = 0; i < schedules.size(); i++) {
          TimelineEntry schedule = schedules.get(i);
          CallStatus callStatus = schedule.getCallStatus();
          // Each section starts where the previous schedule's rows ended. For example, schedules
          // with 2, 0 and 3 rows get section starts 0, 2 and 2.
          scheduleRow = scheduleRow + previousRows;
          sectionItems.add(new SectionScheduleAdapter.SectionItem(scheduleRow, schedule));
          // If several schedules are active, the last one wins. For example, an active third
          // schedule (i = 2) with section start 2 scrolls to row 4.
          if (schedule.isActive()) {
            // The list shows one header row above each earlier section as well.
            currentRow = scheduleRow + i;
          }
          List<ScheduleEntry> currentList = callStatus.getEntries(mode);

          // In mode 1, a schedule with no entries but a named status still gets one placeholder
          // row, at index 0, built from ScheduleEntry(1). When the name is empty, the schedule
          // adds no rows.
          if (mode == 1 && currentList.size() == 0 && !callStatus.getName().isEmpty()) {
            adapterItems.add(new TodayScheduleAdapter.ScheduleItem(callStatus, new ScheduleEntry(1),
                0, schedule));
            previousRows = 1;
          } else {
            for (int j = 0; j < currentList.size(); j++) {
              ScheduleEntry scheduleEntry = currentList.get(j);
              adapterItems.add(new TodayScheduleAdapter.ScheduleItem(callStatus,
                  scheduleEntry, j, schedule));
            }
            previousRows = currentList.size();
          }

          // When more than one schedule has a label, the last labelled schedule in the list
          // becomes current.
          if (active && !schedule.getLabel().isEmpty()) {
            currentSchedule = schedule;
          }
        }

        // The listener runs before the attachment check, so the activity's menu is refreshed even
        // if this page's fragment is gone.
        if (listener != null) {
          listener.onScheduleChanged();
        }
        if (view.isViewAttached()) {
          view.showSchedule(adapterItems, sectionItems, currentRow);
          view.setRefreshing(false);
        }
      }

      @Override
      public void onError(boolean isPermissions, String message) {
        if (listener != null) {
          listener.onScheduleChanged();
        }
        if (view.isViewAttached()) {
          // Other errors show no message and only stop the refresh indicator.
          if (isPermissions) {
            view.showError(context.getString(R.string.numbering_plan_no_permission_message));
          }
          view.setRefreshing(false);
        }
      }
    });
  }

  public interface OverrideListener {
    void onScheduleChanged();
  }
}
