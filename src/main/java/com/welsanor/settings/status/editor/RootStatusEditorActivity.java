package com.welsanor.settings.status.editor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;

import unnamed.EditorDialogFragment;
import unnamed.StatusFragment;
import unnamed.AppUtils;

/**
 * Root class needs to be extended to create a root for status editor module.
 */
public abstract class RootStatusEditorActivity extends
        FrsipStatusEditorActivity {

    /**
     * @return theme color to be set on the status bar.
     */
    public abstract int getEditorThemeColorRes();

    /**
     * Create status presenter instance to manage editor view.
     *
     * @param isAddScheduleMode true opens the editor in add mode.
     * @return instance of {@link EditorDialogFragment}.
     */
    public abstract EditorDialogFragment createEditorPresenter(boolean isAddScheduleMode);

    /**
     * @return colour of the editor's buttons.
     */
    public abstract int getAccentColorRes();

    public abstract int getBackgroundColorRes();

    public abstract int getIndicatorColorRes();

    public abstract int getSelectedTabColorRes();

    public abstract int getNormalTabColorRes();

    @Override
    public Fragment createFragment(int dayOfTheWeek) {
        // dayOfTheWeek is ignored. Every call returns a new StatusFragment.
        return StatusFragment.newInstance();
    }

    @Override
    public int getDataSourceType() {
        // The stored server timezone value is narrowed to int and used as the data source type.
        return (int) AppUtils.getStoredServerTimezone(this);
    }

    @Override
    public boolean isRemoteEnabled() {
        return AppUtils.isHttpNumberingPlan(this);
    }

    @Override
    public EditorDialogFragment createEditorDialog(boolean isAddScheduleMode) {
        return createEditorPresenter(isAddScheduleMode);
    }

    @Override
    public int getButtonColor() {
        return getAccentColorRes();
    }

    @Override
    public int getBackgroundColor() {
        return getBackgroundColorRes();
    }

    @Override
    public int getSelectedTabColor() {
        return getSelectedTabColorRes();
    }

    @Override
    public int getNormalTabColor() {
        return getNormalTabColorRes();
    }

    @Override
    public int getIndicatorColor() {
        return getIndicatorColorRes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme color of 0 falls back to black. The getter is read twice.
        AppUtils.setStatusBarColor(this,
                getEditorThemeColorRes() == 0 ? android.R.color
                        .black : getEditorThemeColorRes());
    }
}
