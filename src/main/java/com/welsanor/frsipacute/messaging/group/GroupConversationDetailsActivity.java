/*
 * Sets up RootGroupConversationDetailsActivity for this app. Adding people opens
 * CreateConversationActivity, and a member's details open ConversationDetailsActivity, the same
 * screen single chats use.
 */
package com.welsanor.frsipacute.messaging.group;

import com.welsanor.chat.activities.RootConversationDetailsActivity;
import com.welsanor.chat.activities.RootCreateConversationActivity;
import com.welsanor.chat.activities.RootGroupConversationDetailsActivity;
import com.welsanor.frsipacute.R;
import com.welsanor.frsipacute.messaging.single.ConversationDetailsActivity;
import com.welsanor.frsipacute.messaging.single.CreateConversationActivity;

public class GroupConversationDetailsActivity extends RootGroupConversationDetailsActivity {
    @Override
    public Class<? extends RootCreateConversationActivity> getCreateConversationClass() {
        return CreateConversationActivity.class;
    }

    @Override
    public Class<? extends RootConversationDetailsActivity> getDetailsClass() {
        return ConversationDetailsActivity.class;
    }

    @Override
    public int getHeaderBackground() {
        // Header and theme get different shades, colorPrimary and colorPrimaryDark.
        return R.color.colorPrimary;
    }

    @Override
    public int getThemeColor() {
        return R.color.colorPrimaryDark;
    }
}
