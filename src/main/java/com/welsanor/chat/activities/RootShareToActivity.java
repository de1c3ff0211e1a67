package com.welsanor.chat.activities;

import com.welsanor.messaging.activities.FrsipShareToActivity;

/**
 * Share target of the frSIP flavors: the status bar takes the flavor's theme colour, and when the
 * messaging service is found dead the flavor's background service is started again along with the
 * messaging session.
 */
public abstract class RootShareToActivity extends FrsipShareToActivity {

    /** The colour resource of the flavor's theme, used for the status bar. */
    public abstract int getThemeColorRes();

    /** Starts the flavor's background service. */
    public abstract void startAcuteService();

    @Override
    public int getStatusBarColorRes() {
        return getThemeColorRes();
    }

    @Override
    public void restartMessagingService() {
        startAcuteService();
        super.restartMessagingService();
    }
}
