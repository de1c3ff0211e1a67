/*
 * Timeslot editor screen that builds a period dialog for the given isNew flag and returns fixed
 * colors, with a white accent.
 */
package com.welsanor.frsipacute.settings.timeslot.editor;

import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;

import unnamed.PeriodDialogFragment;

public class TimeslotEditorActivity extends RootTimeslotEditorActivity {
    @Override
    public PeriodDialogFragment newPeriodDialog(boolean isNew) {
        return PeriodDialogFragment.newInstance(isNew);
    }

    @Override
    public int getStatusBarColorRes() {
        return 2131099724;
    }

    @Override
    public int getAccentColorRes() {
        return android.R.color.white;
    }

    @Override
    public int getIconColorRes() {
        return 2131099723;
    }

    /**
     * This ripple value differs from the fab ripple used by StatusActivity and TimeslotActivity.
     */
    @Override
    public int getRippleColorRes() {
        return 2131100573;
    }

    @Override
    public int getBackgroundColorRes() {
        return 2131099723;
    }
}
