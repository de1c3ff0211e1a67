/*
 * Supplies the shared boot receiver with the same service classes that FrsipAcuteApplication and
 * AcuteFirebaseMessagingService return: FrsipAcuteService and MessagingService on every API level,
 * and the two job services only where the API check passes.
 */
package com.welsanor.frsipacute.broadcast.receivers;

import android.os.Build;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.chat.services.RootMessagingService;
import com.welsanor.frsipacute.messaging.MessagingJobService;
import com.welsanor.frsipacute.messaging.MessagingService;
import com.welsanor.frsipacute.services.FrsipAcuteJobService;
import com.welsanor.frsipacute.services.FrsipAcuteService;

import org.linphone.RootBootReceiver;
import org.linphone.RootJobService;
import org.linphone.RootService;

/**
 * Boot receiver for frSIP Acute; job services are only used on API 26 and above.
 */
public class BootReceiver extends RootBootReceiver {

    @Override
    public Class<? extends RootJobService> getJobServiceClass() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 (Android O) both job getters return null, leaving the root and
            // messaging service classes as the only non-null choices.
            return FrsipAcuteJobService.class;
        } else {
            return null;
        }
    }

    @Override
    public Class<? extends RootMessagingJobService> getMessagingJobServiceClass() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return MessagingJobService.class;
        } else {
            return null;
        }
    }

    @Override
    public Class<? extends RootMessagingService> getMessagingServiceClass() {
        return MessagingService.class;
    }

    @Override
    public Class<? extends RootService> getRootServiceClass() {
        return FrsipAcuteService.class;
    }
}
