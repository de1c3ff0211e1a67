package com.welsanor.settings.status;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welsanor.settings.R;

import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import unnamed.StatusPresenter;
import unnamed.StatusFragment;
import unnamed.AppUtils;

/**
 * Base activity for status module.
 */
public abstract class RootStatusActivity extends FrsipStatusActivity {

    /**
     * @return class of the activity needs to be launched for status editor.
     */
    public abstract Class<? extends RootStatusEditorActivity> getEditorActivityClass();

    /**
     * @return theme color to be set on status bar.
     */
    public abstract int getStatusThemeColorRes();

    /**
     * Create view for the list of statuses.
     * @return instance of the status list view.
     */
    public abstract StatusFragment createFragment();

    /**
     * Create presenter to manage list of status.
     * @param enableOfflineSupport flag passed on to the presenter.
     * @return instance of statuses presenter.
     */
    public abstract StatusPresenter createStatusPresenter(boolean
                                                             enableOfflineSupport);

    /**
     * Colours of the screen: the background also colours the toolbar. The tab colours are
     * given for the tab strip of the status screens.
     */
    public abstract int getBackgroundColorRes();

    public abstract int getIndicatorColorRes();

    public abstract int getSelectedTabColorRes();

    public abstract int getNormalTabColorRes();

    /**
     * These overrides forward the parent's hooks to the root-typed abstract methods above.
     */
    @Override
    public Class<? extends FrsipStatusEditorActivity> getStatusEditorActivityClass() {
        return getEditorActivityClass();
    }

    @Override
    public Fragment createStatusListFragment() {
        return createFragment();
    }

    @Override
    public StatusPresenter createStatusListPresenter(boolean enableOfflineSupport) {
        return createStatusPresenter(enableOfflineSupport);
    }

    @Override
    public int getStatusSourceId() {
        // The stored server timezone value, narrowed to int, is used as the status source id.
        return (int) AppUtils.getStoredServerTimezone(this);
    }

    @Override
    public boolean isStatusRemoteEnabled() {
        // Remote status handling is on only while AppUtils reports an HTTP numbering plan.
        return AppUtils.isHttpNumberingPlan(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A resource of 0 falls back to black. getStatusThemeColorRes is called twice, so it must
        // return a stable value.
        AppUtils.setStatusBarColor(this,
                getStatusThemeColorRes() == 0 ? android.R
                        .color.black :
                        getStatusThemeColorRes());
        if (getBackgroundColorRes() != 0) {
            findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, getBackgroundColorRes()));
        }
    }
}
