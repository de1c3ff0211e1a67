/*
 * Runs a scheduled job that starts PushToTalkService and keeps the job open until a local
 * broadcast reports that the work is done. onStartJob stores the JobParameters and starts the
 * service with an extra that says whether a call is active. It then registers finishReceiver for
 * the finish action. The receiver unregisters itself and ends the job without rescheduling.
 * onStopJob drops the receiver and asks for a reschedule. jobParameters is shared between
 * onStartJob and the receiver, so the receiver ends the job from the latest onStartJob.
 */
package com.welsanor.pushtotalk.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.welsanor.call.CallManager;

import unnamed.Logger2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class PushToTalkJobService extends JobService {

    public static final Companion Companion = new Companion();
    /**
     * Written by onStartJob and read by finishReceiver through getJobParameters. It stays null
     * until the first job starts.
     */
    public JobParameters jobParameters;

    /**
     * Registered only while a job runs. Because it unregisters itself before calling jobFinished,
     * a repeated finish broadcast cannot end the same job twice.
     */
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("Received broadcast finished");
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // false tells the scheduler the work completed, so the job is not rescheduled.
            jobFinished(getJobParameters(), false);
        }

    };

    public final JobParameters getJobParameters() {
        return jobParameters;
    }

    @Override
    public boolean onStartJob(JobParameters param) {
        jobParameters = param;
        Logger2.debug("PushToTalkJobService job started!");

        try {
            Intent serviceIntent = new Intent(this, PushToTalkService.class);
            // The active-call state is read once, when the job starts. The service gets that
            // snapshot and not later changes.
            serviceIntent.putExtra("com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL",
                    CallManager.hasActiveCallOrGsm(this));
            startService(serviceIntent);
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(finishReceiver, new IntentFilter(
                            "com.welsanor.pushtotalk.services.PushToTalkJobService.PTT_JOB_SERVICE_FINISHED"));
        } catch (IllegalStateException e) {
            // An IllegalStateException from starting the service is only logged. The job then
            // ends here and is rescheduled, as onStopJob asks for a job stopped before it finished.
            Logger2.debug("PushToTalkJobService experienced crash but just ignore this");
            jobFinished(param, true);
        }
        // true means the work goes on after this returns. The job ends only through finishReceiver,
        // onStopJob or the jobFinished call above.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger2.debug("PushToTalkJobService job finished!");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);

        // true asks the scheduler to reschedule a job that was stopped before it signalled
        // completion.
        return true;
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
