/*
 * Gives the root group chat status screen the same fixed toolbar and theme values as
 * ConferenceDetailsActivity.
 */
package com.welsanor.frsipacute.messaging;

import com.welsanor.chat.activities.RootGroupChatStatusActivity;

public final class GroupChatStatusActivity extends RootGroupChatStatusActivity {
    @Override
    public int getToolbarColor() {
        return 2131099724;
    }

    @Override
    public int getThemeColor() {
        return 2131099723;
    }
}
