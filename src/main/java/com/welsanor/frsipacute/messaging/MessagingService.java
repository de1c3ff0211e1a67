package com.welsanor.frsipacute.messaging;

import com.welsanor.chat.services.RootMessagingService;

/**
 * App-specific implementation of the messaging service.
 */
public class MessagingService extends RootMessagingService {
    /**
     * Replaces the root handler without calling it, so connecting runs no handler code.
     */
    @Override
    public void onConnected() {
        //Do nothing
    }
}
