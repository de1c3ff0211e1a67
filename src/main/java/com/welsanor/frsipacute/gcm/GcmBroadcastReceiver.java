/*
 * Tells the shared GCM receiver to use this app's GcmIntentService and GcmJobIntentService, both
 * empty subclasses of the shared GCM services, defined in the same package.
 */
package com.welsanor.frsipacute.gcm;

import com.welsanor.chat.gcm.RootGcmBroadcastReceiver;
import com.welsanor.frsiplibrary.gcm.FrsipGcmIntentService;
import com.welsanor.frsiplibrary.gcm.FrsipGcmJobIntentService;

/**
 * GCM broadcast receiver implementation.
 *
 */
public class GcmBroadcastReceiver extends RootGcmBroadcastReceiver {

    @Override
    public Class<? extends FrsipGcmIntentService> getServiceClass() {
        return GcmIntentService.class;
    }

    @Override
    public Class<? extends FrsipGcmJobIntentService> getJobServiceClass() {
        return GcmJobIntentService.class;
    }
}
