package com.welsanor.frsipacute.messaging.broadcast;

import com.welsanor.frsipacute.messaging.ConversationActivity;
import com.welsanor.messaging.activities.FrsipBroadcastListActivity;
import com.welsanor.messaging.activities.FrsipChatWindowActivity;

/**
 * Opening an entry from the broadcast list leads to this app's conversation screen.
 */
public final class BroadcastListActivity extends FrsipBroadcastListActivity {
    @Override
    public Class<? extends FrsipChatWindowActivity> getChatWindowClass() {
        return ConversationActivity.class;
    }
}
