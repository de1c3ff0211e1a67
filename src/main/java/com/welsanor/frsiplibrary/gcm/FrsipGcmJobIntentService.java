/*
 * A JobIntentService base whose static helpers enqueue intents for a given subclass under one
 * shared job id. The work then arrives in onHandleWork on the service's background thread.
 */
package com.welsanor.frsiplibrary.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import androidx.core.app.JobIntentService;

/**
 * Base job intent service that handles push intents.
 */
public abstract class FrsipGcmJobIntentService extends JobIntentService {

    /**
     * Derived from the identity hash of this base class object, so it is the same for every
     * subclass within one process.
     */
    public static final int JOB_ID = System.identityHashCode(FrsipGcmJobIntentService.class);

    public static void enqueueWork(Context context, Intent work, Class<? extends FrsipGcmJobIntentService> serviceClass) {
        enqueueWork(context, serviceClass, JOB_ID, work);
    }

    public static void enqueueWorkForService(Context context, Intent intent, Class<? extends FrsipGcmJobIntentService> serviceClass) {
        enqueueWork(context, intent, serviceClass);
    }

    @Override
    public void onHandleWork(Intent intent) {
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            extras.isEmpty();
        }
    }
}
