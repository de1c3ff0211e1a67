package com.welsanor.settings.status.editor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;

import unnamed.StatusPresenter;
import unnamed.DefaultStatusPresenter;
import unnamed.StatusEditorFragment;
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
     * @param isEdit flag passed on to the presenter.
     * @return instance of {@link StatusPresenter}.
     */
    public abstract DefaultStatusPresenter createEditorPresenter(boolean isEdit);

    @Override
    public Fragment createFragment(int dayOfTheWeek) {
        // dayOfTheWeek is ignored. Every call returns a new StatusEditorFragment.
        return StatusEditorFragment.newInstance();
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
    public StatusPresenter createEditorDialog(boolean isEdit) {
        return createEditorPresenter(isEdit);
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
