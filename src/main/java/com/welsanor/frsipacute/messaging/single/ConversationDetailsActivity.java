package com.welsanor.frsipacute.messaging.single;

import com.welsanor.chat.activities.RootConversationDetailsActivity;

import unnamed.ContactDetailFragment;
import unnamed.ContactDetailFragment2;

/**
 * Activity displaying information about a conversation.
 */
public class ConversationDetailsActivity extends RootConversationDetailsActivity {
    /**
     * Each call builds a new ContactDetailFragment, returned as the ContactDetailFragment2 type
     * the root activity expects.
     */
    @Override
    public ContactDetailFragment2 createContactDetailFragment() {
        return new ContactDetailFragment();
    }

    @Override
    public int getToolbarColor() {
        return 2131099724;
    }
}
