/*
 * Today-schedule screen that wires the library base to this package's StatusActivity and
 * TimeslotActivity, library-supplied dialog and schedule fragments, and fixed color values.
 */
package com.welsanor.frsipacute.settings.schedule;

import com.welsanor.frsipacute.settings.status.StatusActivity;
import com.welsanor.frsipacute.settings.timeslot.TimeslotActivity;
import com.welsanor.settings.schedule.RootTodayScheduleActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;

import com.welsanor.settings.today.schedule.ScheduleFragment;

import unnamed.OverrideDialogFragment;
import unnamed.TodayScheduleFragment;

public class TodayScheduleActivity extends RootTodayScheduleActivity {
    @Override
    public Class<? extends RootStatusActivity> getStatusActivityClass() {
        return StatusActivity.class;
    }

    @Override
    public Class<? extends RootTimeslotActivity> getTimeslotActivityClass() {
        return TimeslotActivity.class;
    }

    /**
     * The presenter is an OverrideDialogFragment, created fresh by its factory on each call.
     */
    @Override
    public OverrideDialogFragment createPresenter() {
        return OverrideDialogFragment.newInstance();
    }

    @Override
    public ScheduleFragment createScheduleFragment() {
        return TodayScheduleFragment.newInstance();
    }

    /**
     * Same value as the theme getters of StatusActivity, StatusEditorActivity, TimeslotActivity
     * and ShareToActivity; change them together to keep the screens consistent.
     */
    @Override
    public int getThemeColorRes() {
        return 2131099724;
    }

    @Override
    public int getBackgroundColorRes() {
        return 2131099723;
    }

    @Override
    public int getIndicatorColorRes() {
        return android.R.color.white;
    }

    @Override
    public int getInactiveTabColorRes() {
        return android.R.color.white;
    }

    /**
     * The active tab uses a platform text color, while the indicator and inactive tabs are both
     * white.
     */
    @Override
    public int getActiveTabColorRes() {
        return android.R.color.secondary_text_light_nodisable;
    }
}
