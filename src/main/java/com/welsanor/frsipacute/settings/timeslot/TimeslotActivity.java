/*
 * Timeslot screen that links the library base to this package's status and timeslot editor
 * activities, supplies a period dialog and the list fragment, and returns fixed fab and theme
 * colors.
 */
package com.welsanor.frsipacute.settings.timeslot;

import com.welsanor.frsipacute.settings.status.editor.StatusEditorActivity;
import com.welsanor.frsipacute.settings.timeslot.editor.TimeslotEditorActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;
import com.welsanor.settings.timeslot.TimeslotAdapterFactory;
import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;

import unnamed.PeriodDialogFragment;
import unnamed.TimeslotListFragment;

public class TimeslotActivity extends RootTimeslotActivity {
    @Override
    public PeriodDialogFragment createTimeslotEditorPresenter(boolean isNew) {
        return PeriodDialogFragment.newInstance(isNew);
    }

    /**
     * Points at the same status editor that StatusActivity uses, so status edits open one screen
     * from either place.
     */
    @Override
    public Class<? extends RootStatusEditorActivity> getStatusEditorActivityClass() {
        return StatusEditorActivity.class;
    }

    @Override
    public Class<? extends RootTimeslotEditorActivity> getRootTimeslotEditorClass() {
        return TimeslotEditorActivity.class;
    }

    /**
     * The default fragment comes from the library's TimeslotListFragment factory, not from this
     * package.
     */
    @Override
    public TimeslotAdapterFactory createDefaultTimeslotFragment() {
        return TimeslotListFragment.newInstance();
    }

    @Override
    public int getTimeslotThemeColorRes() {
        return 2131099724;
    }

    @Override
    public int getFabBackgroundColorRes() {
        return 2131099723;
    }

    /**
     * Shares its ripple value with the fab in StatusActivity.
     */
    @Override
    public int getFabRippleColorRes() {
        return 2131100575;
    }

    @Override
    public int getFabIconColorRes() {
        return android.R.color.white;
    }
}
