/*
 * Base conference activity that sets the status bar color after the parent setup, using the
 * subclass value or black when that value is 0.
 */
package com.welsanor.meet.me;

import android.os.Bundle;

import com.welsanor.meetMe.conference.FrsipConferenceActivity;

import unnamed.AppUtils;

public abstract class RootConferenceActivity extends FrsipConferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getStatusBarColor is called once to test for 0 and again when nonzero, so it should
        // return the same value both times.
        super.onCreate(savedInstanceState);
        // Apply the status bar color, falling back to black when none is given.
        AppUtils.setStatusBarColor(this, getStatusBarColor() == 0?android.R.color.black:getStatusBarColor());
    }

    // ============================================================================================
    // Abstraction
    // ============================================================================================

    public abstract int getStatusBarColor();
}
