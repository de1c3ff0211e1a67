/*
 * A job that stands in for a direct service start: onStartJob starts the flavor's service class
 * and registers a local broadcast receiver, which ends the job when the service sends
 * ROOT_JOB_SERVICE_FINISHED. The parameters saved at start are what that receiver later passes to
 * jobFinished, so onStartJob must run before the broadcast can arrive.
 */
package org.linphone;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import unnamed.Logger2;

/**
 * Job that starts the flavor's RootService when the app may not start a service from the
 * background (RootService.startServiceCompat schedules it), and stays open until the service
 * broadcasts ROOT_JOB_SERVICE_FINISHED.
 */
public abstract class RootJobService extends JobService {

    public static final String ROOT_JOB_SERVICE_FINISHED = "org.linphone.RootJobService.ROOT_JOB_SERVICE_FINISHED";

    public JobParameters jobParameters;

    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("RootJobService: service finished");
            // The receiver unregisters itself first, so one broadcast ends the job only once;
            // false means the finished job is not rescheduled.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            jobFinished(jobParameters, false);
        }
    };

    /** The flavor's RootService subclass to start. */
    public abstract Class<? extends RootService> getServiceClass();

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;
        Logger2.debug("RootJobService job started");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter(ROOT_JOB_SERVICE_FINISHED));
        // Returning true keeps the job open until jobFinished; on IllegalStateException the
        // receiver is dropped and false ends the job at once.
        try {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, getServiceClass()));
        } catch (IllegalStateException e) {
            Logger2.error(e, "RootJobService could not start the service");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
            return false;
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger2.debug("RootJobService job stopped");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        // True asks the scheduler to run the job again later.
        return true;
    }
}
