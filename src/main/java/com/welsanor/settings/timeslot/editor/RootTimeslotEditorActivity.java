/*
 * Fills in the editor's setup from AppUtils: the account id comes from the stored server timezone
 * value, the remote-data flag from the HTTP numbering plan check, and the status bar colour is
 * applied after the base onCreate. Period dialogs come from newPeriodDialog.
 */
package com.welsanor.settings.timeslot.editor;

import android.os.Bundle;

import unnamed.AppUtils;
import unnamed.PeriodDialogFragment;
import unnamed.TimePeriodEditorFragment;

public abstract class RootTimeslotEditorActivity extends FrsipTimeslotEditorActivity {

    @Override
    public TimePeriodEditorFragment createPeriodDialog(boolean isNew) {
        return newPeriodDialog(isNew);
    }

    public abstract PeriodDialogFragment newPeriodDialog(boolean isNew);

    @Override
    public int getAccountId() {
        return (int) AppUtils.getStoredServerTimezone(this);
    }

    @Override
    public boolean usesRemoteData() {
        return AppUtils.isHttpNumberingPlan(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 from the subclass means black.
        AppUtils.setStatusBarColor(this, getStatusBarColorRes() == 0 ? android.R.color.black : getStatusBarColorRes());
    }

    public abstract int getStatusBarColorRes();

    public abstract int getBackgroundColorRes();

    /**
     * The save-changes dialog's buttons take the background colour.
     */
    @Override
    public int getButtonColor() {
        return getBackgroundColorRes();
    }
}
