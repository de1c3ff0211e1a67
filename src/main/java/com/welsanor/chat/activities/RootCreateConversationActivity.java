package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.messaging.activities.FrsipCreateConversationActivity;

import unnamed.AppUtils;

/**
 * New-conversation screen of the frSIP flavors: the flavor gives the conversation screen a chosen
 * contact continues into and its colours; the status bar takes the flavor's status bar colour.
 */
public abstract class RootCreateConversationActivity extends FrsipCreateConversationActivity {

    public abstract Class<? extends RootConversationActivity> getConversationClass();

    public abstract int getBackgroundColor();

    public abstract int getToolbarColor();

    /** The colour resource of the title (Activity.getTitleColor is final, hence the Res name). */
    public abstract int getTitleColorRes();

    public abstract int getHeaderBackground();

    public abstract int getStatusBarColor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A status bar colour of 0 means none was given, so black is used.
        AppUtils.setStatusBarColor(this, getStatusBarColor() == 0 ? android.R.color.black : getStatusBarColor());
    }
}
