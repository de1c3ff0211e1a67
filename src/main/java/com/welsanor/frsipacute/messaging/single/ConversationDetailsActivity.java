package com.welsanor.frsipacute.messaging.single;

import com.welsanor.chat.activities.RootConversationDetailsActivity;

import unnamed.CorporateContactFragment;
import unnamed.ContactDetailFragment2;

/**
 * Activity displaying information about a conversation.
 */
public class ConversationDetailsActivity extends RootConversationDetailsActivity {
    /**
     * Each call builds a new CorporateContactFragment, the ContactDetailFragment2 the root
     * activity expects.
     */
    @Override
    public ContactDetailFragment2 createContactDetailFragment() {
        return new CorporateContactFragment();
    }

    @Override
    public int getToolbarColor() {
        return 2131099724;
    }
}
