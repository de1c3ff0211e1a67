package com.welsanor.settings.schedule;

import android.os.Bundle;

import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.FrsipTimeslotActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity;
import com.welsanor.settings.today.schedule.ScheduleFragment;

import unnamed.AppUtils;
import unnamed.OverrideDialogFragment;

/**
 * Base activity for today schedule module.
 */
public abstract class RootTodayScheduleActivity extends FrsipTodayScheduleActivity {

    /**
     * @return class of the status activity.
     */
    public abstract Class<? extends RootStatusActivity> getStatusActivityClass();

    /**
     * @return class of the activity needs to be opened for timeslots screen.
     */
    public abstract Class<? extends RootTimeslotActivity> getTimeslotActivityClass();

    /**
     * @return theme color to be set on the status bar.
     */
    public abstract int getThemeColorRes();

    /**
     * Construct override dialog.
     *
     * @return instance of {@link OverrideDialogFragment}
     */
    public abstract OverrideDialogFragment createPresenter();

    /**
     * Construct schedule fragment.
     *
     * @return instance of {@link ScheduleFragment}
     */
    public abstract ScheduleFragment createScheduleFragment();

    /**
     * Each framework hook below forwards to its matching abstract method, so subclasses supply
     * only the root-typed classes and instances.
     */
    @Override
    public OverrideDialogFragment createOverrideDialog() {
        return createPresenter();
    }

    @Override
    public int getSlotType() {
        // The stored server timezone value, narrowed to int by the cast, is what this module
        // passes on as the slot type.
        return (int) AppUtils.getStoredServerTimezone(this);
    }

    @Override
    public boolean isScheduleEnabled() {
        // Schedules are enabled only while AppUtils reports an HTTP numbering plan.
        return AppUtils.isHttpNumberingPlan(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A color resource of 0 means none was given, and black is used instead. The getter is
        // called twice here, so it should return the same value on each call.
        AppUtils.setStatusBarColor(this, getThemeColorRes() == 0 ? android.R.color.black :
                getThemeColorRes());
    }
}
