package com.welsanor.chat.activities;

import com.welsanor.messaging.activities.FrsipGroupChatStatusActivity;

/**
 * Delivery and read status of a group message in the frSIP flavors: the flavor gives the toolbar
 * colour and the theme colour, which the status bar takes.
 */
public abstract class RootGroupChatStatusActivity extends FrsipGroupChatStatusActivity {

    /** The colour resource of the toolbar background. */
    public abstract int getToolbarColor();

    /** The colour resource of the flavor's theme, used for the status bar. */
    public abstract int getThemeColor();

    @Override
    public int getToolbarColorRes() {
        return getToolbarColor();
    }

    @Override
    public int getThemeRes() {
        return getThemeColor();
    }
}
