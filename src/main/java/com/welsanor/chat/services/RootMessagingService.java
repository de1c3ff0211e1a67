package com.welsanor.chat.services;

import com.welsanor.messaging.services.FrsipMessagingService;

/**
 * Base of the flavors' messaging services.
 */
public abstract class RootMessagingService extends FrsipMessagingService {
}
