/*
 * Status list screen that supplies its editor activity, a presenter built with the offline flag,
 * the list fragment and fixed color values.
 */
package com.welsanor.frsipacute.settings.status;

import com.welsanor.frsipacute.settings.status.editor.StatusEditorActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import unnamed.StatusFragment;
import unnamed.StatusListFragment;
import unnamed.StatusPresenter;
import unnamed.StatusPresenterImpl;

public class StatusActivity extends RootStatusActivity {
    @Override
    public Class<? extends RootStatusEditorActivity> getEditorActivityClass() {
        return StatusEditorActivity.class;
    }

    /**
     * The caller's offline flag passes straight to StatusPresenterImpl's factory, which gives a
     * new presenter per call.
     */
    @Override
    public StatusPresenter createStatusPresenter(boolean enableOfflineSupport) {
        return StatusPresenterImpl.newInstance(enableOfflineSupport);
    }

    @Override
    public StatusFragment createFragment() {
        return StatusListFragment.newInstance();
    }

    @Override
    public int getStatusThemeColorRes() {
        return 2131099724;
    }

    /**
     * The fab background and the screen background share one value; the ripple has its own value,
     * which TimeslotActivity also uses.
     */
    @Override
    public int getFabBackgroundColorRes() {
        return 2131099723;
    }

    @Override
    public int getFabRippleColorRes() {
        return 2131100575;
    }

    @Override
    public int getFabIconColorRes() {
        return android.R.color.white;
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
    public int getSelectedTabColorRes() {
        return android.R.color.white;
    }

    /**
     * Unselected tabs use a platform text color, while selected tabs and the indicator stay white.
     */
    @Override
    public int getNormalTabColorRes() {
        return android.R.color.secondary_text_light_nodisable;
    }
}
