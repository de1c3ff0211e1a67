/*
 * Job service whose single override reports FrsipAcuteService as its service class, the same value
 * FrsipAcuteService returns from its own override.
 */
package com.welsanor.frsipacute.services;

import org.linphone.RootJobService;
import org.linphone.RootService;

public final class FrsipAcuteJobService extends RootJobService {
    @Override
    public Class<? extends RootService> getServiceClass() {
        return FrsipAcuteService.class;
    }
}
