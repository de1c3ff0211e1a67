package com.welsanor.frsipacute.messaging.single;

import com.welsanor.chat.activities.RootConversationDetailsActivity;

import unnamed.CorporateContactFragment;
import unnamed.FrsipContactDetailFragment;

/**
 * Activity displaying information about a conversation.
 */
public class ConversationDetailsActivity extends RootConversationDetailsActivity {
    /**
     * Each call builds a new CorporateContactFragment, the FrsipContactDetailFragment the root
     * activity expects.
     */
    @Override
    public FrsipContactDetailFragment createContactDetailFragment() {
        return new CorporateContactFragment();
    }

    @Override
    public int getToolbarColor() {
        return 2131099724;
    }
}
