/*
 * Makes every hit from RootSearchMessagesActivity open in this app's ConversationActivity.
 */
package com.welsanor.frsipacute.messaging.search;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.search.RootSearchMessagesActivity;
import com.welsanor.frsipacute.messaging.ConversationActivity;

public class SearchMessagesActivity extends RootSearchMessagesActivity {
    @Override
    public Class<? extends RootConversationActivity> getTargetActivityClass() {
        return ConversationActivity.class;
    }
}
