package com.welsanor.chat.services;

import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

/**
 * Base of the flavors' messaging job services; the flavor names its messaging service.
 */
public abstract class RootMessagingJobService extends FrsipMessagingJobService {

    public abstract Class<? extends FrsipMessagingService> getServiceClass();

    @Override
    public Class<? extends FrsipMessagingService> getMessagingServiceClass() {
        return getServiceClass();
    }
}
