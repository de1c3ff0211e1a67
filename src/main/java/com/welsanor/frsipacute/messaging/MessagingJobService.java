/*
 * Points the root messaging job service at MessagingService, handing over the class object rather
 * than an instance.
 */
package com.welsanor.frsipacute.messaging;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

public final class MessagingJobService extends RootMessagingJobService {
    @Override
    public Class<? extends FrsipMessagingService> getServiceClass() {
        return MessagingService.class;
    }
}
