/*
 * Scheduled job that wakes messaging by starting a subclass-chosen messaging service with a login
 * request, then keeps the job open until that work reports back. onStartJob stores the job
 * parameters, sends the credentials, address and parameters to the service, and listens on a local
 * broadcast. The receiver unregisters itself and ends the job without rescheduling, while
 * onStopJob unregisters it and asks for a reschedule.
 */
package com.welsanor.messaging.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.welsanor.frsiplibrary.profile.Profile;

import kotlin.jvm.internal.Intrinsics;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.Logger2;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class FrsipMessagingJobService extends JobService {

    public static final Companion Companion = new Companion();

    /**
     * Null until onStartJob runs; the receiver reads it through getJobParameters when it finishes
     * the job.
     */
    public JobParameters jobParameters;
    public final BroadcastReceiver messagingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            Log.d("doze", "messaging received broadcast finished");
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

            // The second argument false tells the scheduler not to reschedule this run.
            jobFinished(getJobParameters(), false);

        }
    };

    public final JobParameters getJobParameters() {
        return jobParameters;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        this.jobParameters = jobParameters;

        Logger2.log("messaging job started!");

        try {
            Intent i = new Intent(this, getMessagingServiceClass());
            i.setAction("com.welsanor.messaging.services.MessagingService.initialize.login");
            i.putExtra("com.welsanor.messaging.services.MessagingService.username", Profile.getUsername(this));
            i.putExtra("com.welsanor.messaging.services.MessagingService.password", Profile.getPassword(this));
            i.putExtra("com.welsanor.messaging.services.MessagingService.address", Profile.getAddress(this));
            i.putExtra("com.welsanor.messaging.services.MessagingService.INTENT_EXTRA_JOB_SERVICE", jobParameters);
            startService(i);

            LocalBroadcastManager.getInstance(this).registerReceiver(messagingReceiver,
                    new IntentFilter("com.welsanor.messaging.services.FrsipMessagingJobService.MESSAGING_JOB_SERVICE_FINISHED"));
        } catch (IllegalStateException e) {
            Logger2.log("messaging experienced crash but just ignore this");
            return false;
        }

        // Returning true keeps the job running until the receiver calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d("doze", "messagingjob finished!");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagingReceiver);
        // True asks the scheduler to reschedule the interrupted job.
        return true;
    }

    /**
     * Subclasses name the service class that receives the login intent.
     */
    public abstract Class<? extends FrsipMessagingService> getMessagingServiceClass();

    public static final class Companion {
    }
}
