package com.welsanor.frsipacute.healthcare.activities;

import com.welsanor.healthcare.activities.RootWebActivity;

/**
 * A concrete subclass of {@link RootWebActivity} to set the theme color.
 */
public class WebActivity extends RootWebActivity {
    @Override
    public int getBackgroundColor() {
        // Background and status bar get different fixed values; the status bar value is reused by
        // several other screens.
        return 2131099723;
    }

    @Override
    public int getStatusBarColor() {
        return 2131099724;
    }
}
