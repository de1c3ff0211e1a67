package com.welsanor.settings.timeslot;

import android.os.Bundle;

import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;
import com.welsanor.settings.timeslot.editor.FrsipTimeslotEditorActivity;
import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;
import com.welsanor.settings.timeslot.priority.FrsipTimeSlotPriorityActivity;
import com.welsanor.settings.timeslot.priority.TimeSlotPriorityActivity;

import unnamed.PeriodDialogFragment;
import unnamed.TimePeriodEditorFragment;
import unnamed.AppUtils;

/**
 * Base class component which provides default behavior to be used to build timeslot module.
 */
public abstract class RootTimeslotActivity extends FrsipTimeslotActivity {

    /**
     * @return theme color to be set on status bar.
     */
    public abstract int getTimeslotThemeColorRes();

    /**
     * @return class of the activity needs to be launched to display editing
     * options to manage statuses.
     */
    public abstract Class<? extends RootStatusEditorActivity> getStatusEditorActivityClass();

    /**
     * @return class of the activity to be launched to open timeslot editing
     * options.
     */
    public abstract Class<? extends RootTimeslotEditorActivity> getRootTimeslotEditorClass();

    /**
     * Create fragment containing list of timeslots.
     *
     * @return instance of {@link TimeslotAdapterFactory}.
     */
    public abstract TimeslotAdapterFactory createDefaultTimeslotFragment();

    /**
     * Create the dialog used to edit a time period.
     *
     * @param isNew true when a new time period is to be added.
     * @return instance of {@link PeriodDialogFragment}.
     */
    public abstract PeriodDialogFragment createTimeslotEditorPresenter(boolean isNew);

    /**
     * Bridges the parent's abstract hooks to the root-typed ones declared above.
     */
    @Override
    public Class<? extends FrsipStatusEditorActivity> getStatusEditorClass() {
        return getStatusEditorActivityClass();
    }

    @Override
    public Class<? extends FrsipTimeslotEditorActivity> getTimeslotEditorClass() {
        return getRootTimeslotEditorClass();
    }

    @Override
    public TimePeriodEditorFragment createEditorDialog(boolean isNew) {
        return createTimeslotEditorPresenter(isNew);
    }

    @Override
    public TimeslotFragment createTimeslotFragment() {
        return createDefaultTimeslotFragment();
    }

    @Override
    public Class<? extends FrsipTimeSlotPriorityActivity> getPriorityActivityClass() {
        // There is no abstract hook for this one. Subclasses that need another priority screen
        // override this method directly.
        return TimeSlotPriorityActivity.class;
    }

    @Override
    public boolean isRemoteSource() {
        // This and getRemoteSourceId are read in the parent's onCreate to build the remote data
        // source, so they must work before content exists.
        return AppUtils.isHttpNumberingPlan(this);
    }

    @Override
    public int getRemoteSourceId() {
        // The stored server timezone value, narrowed to int, serves as the remote source id.
        return (int) AppUtils.getStoredServerTimezone(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after the parent's onCreate has already shown the fragment. A color of 0 falls
        // back to black, and the getter is called twice.
        AppUtils.setStatusBarColor(this,
                getTimeslotThemeColorRes() == 0 ? android.R
                        .color.black :
                        getTimeslotThemeColorRes());
    }
}
