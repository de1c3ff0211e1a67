package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.messaging.activities.FrsipOneToOneDetailPageActivity;

import unnamed.AppUtils;

/**
 * One-to-one chat details of the frSIP flavors: the status bar takes the flavor's toolbar colour.
 */
public abstract class RootConversationDetailsActivity extends FrsipOneToOneDetailPageActivity {

    /** The colour resource of the flavor's toolbar. */
    public abstract int getToolbarColor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A toolbar colour of 0 means none was given, so the status bar falls back to black.
        AppUtils.setStatusBarColor(this, getToolbarColor() == 0 ? android.R.color.black : getToolbarColor());
    }
}
