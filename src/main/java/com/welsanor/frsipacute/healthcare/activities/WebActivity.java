package com.welsanor.frsipacute.healthcare.activities;

import com.welsanor.call.healthcare.activities.FrsipWebActivity;

/**
 * A concrete subclass of {@link FrsipWebActivity} to set the theme color.
 */
public class WebActivity extends FrsipWebActivity {
    @Override
    public int getToolbarColor() {
        // Toolbar and status bar get different fixed values; the status bar value is reused by
        // several other screens.
        return 2131099723;
    }

    @Override
    public int getStatusBarColor() {
        return 2131099724;
    }
}
