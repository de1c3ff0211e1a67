package com.welsanor.chat.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.AppUtils;
import unnamed.ContactEditorFragment;

/**
 * Hosts the contact editor when the contact card is shown outside RootMainActivity: the flavor's
 * editor fragment fills the screen and the status bar takes the flavor's theme colour.
 */
public abstract class RootRemoteContactEditorActivity extends AppCompatActivity {

    /** The colour resource of the flavor's theme, used for the status bar. */
    public abstract int getEditorThemeColorRes();

    /** The editor shown by this screen. */
    public abstract ContactEditorFragment createEditorFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A theme colour of 0 means none was given, so the status bar falls back to black.
        AppUtils.setStatusBarColor(this, getEditorThemeColorRes() == 0 ? android.R.color.black : getEditorThemeColorRes());

        // After a recreation the fragment manager restores the editor itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, createEditorFragment())
                    .commit();
        }
    }
}
