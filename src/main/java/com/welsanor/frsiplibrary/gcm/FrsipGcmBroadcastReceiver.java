/*
 * A receiver that logs each push intent and its extras, then routes the intent either to a wakeful
 * started service or to a job service, with both classes supplied by the subclass. The route
 * depends on the message's original and delivered priority and on the platform version. The job
 * service also serves as the fallback when starting the wakeful service throws.
 */
package com.welsanor.frsiplibrary.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Set;

import unnamed.Logger2;

/**
 * Broadcast receiver that hands push intents to a wakeful service or schedules a job service.
 */
public abstract class FrsipGcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = FrsipGcmJobIntentService.class.getSimpleName();

    public abstract Class<? extends FrsipGcmIntentService> getServiceClass();

    public abstract Class<? extends FrsipGcmJobIntentService> getJobServiceClass();

    public final void startWakefulGcmService(Context context, Intent intent) {
        // Points the intent at the subclass's service class within this app's package;
        // setComponent changes the passed intent itself.
        ComponentName comp = new ComponentName(context.getPackageName(), getServiceClass().getName());
        WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(comp));
    }

    public final void scheduleJobService(Context context, Intent intent) {
        ComponentName component = new ComponentName(context.getPackageName(), getJobServiceClass().getName());
        FrsipGcmJobIntentService.enqueueWorkForService(context, intent.setComponent(component), getJobServiceClass());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.log("GCM received : " + intent.toString());

        BaseBundle extras = intent.getExtras();
        if (extras != null) {

            Set<String> keys = intent.getExtras().keySet();
            for (String key : keys) {
                // A null extra value is logged as an empty string instead of failing on toString.
                String value = extras.get(key) != null ? extras.get(key).toString() : "";
                Logger2.log(key + ", " + value);
            }

        }

        String origin;
        String delivered;
        // Missing extras give empty priorities, which fail the high-priority check below.
        if (extras != null) {
            origin = extras.getString("google.original_priority", "");
            delivered = extras.getString("google.delivered_priority", "");
        } else {
            origin = "";
            delivered = "";
        }


        // The wakeful start is used when both priorities are "high", or on any version before Oreo
        // regardless of priority; for example, original "high" but delivered "normal" on API 28
        // goes to the job service.
        if ((origin.equals("high") && delivered.equals("high"))
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                Logger2.log("Either received a high priority or device is not oreo. start wakeful");

                // Start the service, keeping the device awake while it is launching.
                startWakefulGcmService(context, intent);
            } catch (IllegalStateException ex) {
                // On Oreo and later, starting a service from the background can throw
                // IllegalStateException; scheduleJobService then re-targets the same intent,
                // already aimed at the wakeful service, to the job service class.
                Logger2.log("Wakeful fail.");
                Logger2.log("Just schedule gcm job service.");
                scheduleJobService(context, intent);
            }
        } else {
            Logger2.log("Received not high priority and android version is oreo. scheduling gcm job service.");
            scheduleJobService(context, intent);
        }
    }
}
