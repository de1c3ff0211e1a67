package com.welsanor.settings.today.schedule;

import java.util.List;

import unnamed.BasePresenter;
import unnamed.BaseView;

/**
 * Displays the schedule for a given day.
 */
public interface ScheduleView extends BaseView<BasePresenter> {

  /**
   * Displays the schedule for a day.
   *
   * @param adapterItems       Schedule entries for the day
   * @param schedues           Schedule items for a day
   * @param currentPositionRow Row position for current time slot
   */
  void showSchedule(List<TodayScheduleAdapter.ScheduleItem> adapterItems,
                    List<SectionScheduleAdapter.SectionItem> schedues,
                    int currentPositionRow);

  /**
   * Sets refreshing progress state.
   *
   * @param refreshing true if it should show loading, false otherwise
   */
  void setRefreshing(boolean refreshing);

  boolean isViewAttached();

  /**
   * Shows that there was a loading error.
   *
   * @param message Error message.
   */
  void showError(String message);
}
