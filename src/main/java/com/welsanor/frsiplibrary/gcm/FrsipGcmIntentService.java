package com.welsanor.frsiplibrary.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.BaseBundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import unnamed.Logger2;

/**
 * Base intent service that FrsipGcmBroadcastReceiver starts as a wakeful service for a push; the
 * start itself wakes the app. Once the push intent is handled, the receiver's wake lock is
 * released.
 */
public abstract class FrsipGcmIntentService extends IntentService {

    public FrsipGcmIntentService() {
        super(FrsipGcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        BaseBundle extras = intent.getExtras();
        Logger2.log("GCM handled, extras: " + (extras != null ? extras.keySet() : "none"));
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
