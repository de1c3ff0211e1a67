/*
 * Concrete time slot priority editor that fills in the base activity's hooks: the data source flag
 * comes from AppUtils.isHttpNumberingPlan, the type value is the stored server timezone, and a
 * plain PriorityFragment is shown.
 */
package com.welsanor.settings.timeslot.priority;

import android.os.Bundle;

import welsanor.com.root.R;

import unnamed.AppUtils;
import unnamed.PriorityFragment;

/**
 * Activity for editing time slot priorities
 */
public class TimeSlotPriorityActivity extends FrsipTimeSlotPriorityActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate, which has already set the content view and toolbar.
    AppUtils.setStatusBarColor(this, R.color.colorPrimaryDark);
  }

  @Override
  public boolean isSlotEnabled() {
    return AppUtils.isHttpNumberingPlan(this);
  }

  @Override
  public int getSlotType() {
    // The cast narrows the stored value to the int that the base class passes to
    // ScheduleRemoteDataSource.
    return (int) AppUtils.getStoredServerTimezone(this);
  }

  @Override
  public PriorityFragment createFragment() {
    return new PriorityFragment();
  }
}
