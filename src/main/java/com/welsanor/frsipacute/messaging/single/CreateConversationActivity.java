/*
 * Tells RootCreateConversationActivity to go to ConversationActivity once a conversation is made.
 * Page and toolbar are plain white, and the header and status bar use the app's primary colors.
 */
package com.welsanor.frsipacute.messaging.single;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.activities.RootCreateConversationActivity;
import com.welsanor.frsipacute.R;
import com.welsanor.frsipacute.messaging.ConversationActivity;

public class CreateConversationActivity extends RootCreateConversationActivity {
    @Override
    public Class<? extends RootConversationActivity> getConversationClass() {
        return ConversationActivity.class;
    }

    @Override
    public int getBackgroundColor() {
        return android.R.color.white;
    }

    @Override
    public int getToolbarColor() {
        return android.R.color.white;
    }

    @Override
    public int getTitleColorRes() {
        return 17170440;
    }

    @Override
    public int getHeaderBackground() {
        return R.color.colorPrimary;
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }
}
