/*
 * Logs messaging in from an intent. startLoginService packs the signed-in profile's username,
 * password and host into an ACTION_LOGIN intent, and falls back to scheduling the job service if
 * the service cannot be started. onStartCommand hands those extras to
 * MessagingInitializer.connectAndInitialize. Success and error both end in finishJob, which
 * broadcasts locally only when the intent carried EXTRA_JOB_SERVICE. onCreate and onDestroy keep
 * the application's reference to the running instance.
 */
package com.welsanor.messaging.services;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.network.MessagingInitializer;
import com.welsanor.messaging.v2.data.source.MessageRepository;

import org.json.JSONObject;

import unnamed.Logger2;

/**
 * The messaging service: on the login intent it initializes messaging on the server (app token,
 * initialize request with the groups, then the XMPP connection) and registers itself with the
 * application. When it was started by FrsipMessagingJobService it tells the job when the login is
 * done.
 */
public abstract class FrsipMessagingService extends Service {

    /**
     * onStartCommand acts only on this action; any other intent, or a null one, just returns
     * START_STICKY.
     */
    public static final String ACTION_LOGIN = "com.welsanor.messaging.services.MessagingService.initialize.login";
    public static final String EXTRA_USERNAME = "com.welsanor.messaging.services.MessagingService.username";
    public static final String EXTRA_PASSWORD = "com.welsanor.messaging.services.MessagingService.password";
    public static final String EXTRA_ADDRESS = "com.welsanor.messaging.services.MessagingService.address";
    /**
     * Only the presence of this extra is checked, by hasExtra; its value is never read.
     */
    public static final String EXTRA_JOB_SERVICE = "com.welsanor.messaging.services.MessagingService.INTENT_EXTRA_JOB_SERVICE";
    public static final String XMPP_CONNECTED = "com.welsanor.messaging.services.FrsipMessagingService.XMPP_CONNECTED";
    /**
     * Both broadcasts go through LocalBroadcastManager, so receivers must register with that
     * manager to get them.
     */
    public static final String MESSAGING_JOB_SERVICE_FINISHED =
            "com.welsanor.messaging.services.FrsipMessagingJobService.MESSAGING_JOB_SERVICE_FINISHED";

    /**
     * Starts the messaging login with the signed-in profile. When the app may not start services
     * (in the background), the job service does it instead.
     */
    public static void startLoginService(Context context, Class<? extends FrsipMessagingService> serviceClass,
                                         Class<? extends FrsipMessagingJobService> jobServiceClass) {
        Intent intent = new Intent(context, serviceClass);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(EXTRA_USERNAME, Profile.getUsername(context));
        intent.putExtra(EXTRA_PASSWORD, Profile.getPassword(context));
        intent.putExtra(EXTRA_ADDRESS, Profile.getHost(context));
        try {
            // startService throws IllegalStateException when the app may not start a service from
            // the background, which is what the catch below handles.
            context.startService(intent);
        } catch (IllegalStateException e) {
            // Without a job class there is no fallback, so the login is dropped after logging.
            if (jobServiceClass == null) {
                Logger2.error(e, "Messaging service could not be started");
                return;
            }
            Logger2.debug("In background: scheduling the messaging job");
            // The fixed job id 998 means a new schedule replaces a pending one rather than queuing
            // a second. The override deadline of 300 * 1000 ms (five minutes) lets the job run by
            // then even if the network requirement is not met.
            JobInfo job = new JobInfo.Builder(998, new ComponentName(context, jobServiceClass))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setOverrideDeadline(300 * 1000)
                    .build();
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // If the scheduler service is unavailable, nothing is scheduled and nothing is logged.
            if (scheduler != null) {
                scheduler.schedule(job);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration happens only when the application is a MessagingApplication; other
        // applications never learn of this service.
        if (getApplication() instanceof MessagingApplication) {
            ((MessagingApplication) getApplication()).setMessagingService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_LOGIN.equals(intent.getAction())) {
            // Read now because the callbacks below run later, when only the captured flag is still
            // at hand.
            final boolean fromJob = intent.hasExtra(EXTRA_JOB_SERVICE);
            String username = intent.getStringExtra(EXTRA_USERNAME);
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            String address = intent.getStringExtra(EXTRA_ADDRESS);
            Logger2.debug("Messaging login for %s", username);
            MessagingInitializer.connectAndInitialize(this, username, password, address,
                    new MessagingInitializer.InitCallback() {
                        @Override
                        public void onSuccess2(JSONObject result) {
                            // A "groupchat" array that cannot be read is only logged. finishJob
                            // still runs, so a waiting job is not left hanging.
                            if (result.has("groupchat")) {
                                try {
                                    MessageRepository.getInstance(FrsipMessagingService.this)
                                            .launchInitGroups(result.getJSONArray("groupchat"));
                                } catch (Exception e) {
                                    Logger2.error(e, "Messaging groups could not be read");
                                }
                            }
                            finishJob(fromJob);
                        }

                        @Override
                        public void onError(VolleyError errors) {
                            // errors may be null, in which case "refused" is logged instead of a
                            // message.
                            Logger2.error("Messaging initialize failed: %s", errors != null ? errors.getMessage() : "refused");
                            finishJob(fromJob);
                        }
                    });
        }
        // START_STICKY lets the system restart the service after killing it; the redelivered
        // intent is null, which the first check skips.
        return START_STICKY;
    }

    public void finishJob(boolean fromJob) {
        if (fromJob) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MESSAGING_JOB_SERVICE_FINISHED));
        }
    }

    /** The XMPP connection is up: screens waiting for it are told. */
    public void onConnected() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(XMPP_CONNECTED));
    }

    @Override
    public void onDestroy() {
        // Clears the reference only if it still points to this instance, so a newer service
        // registered meanwhile is kept.
        if (getApplication() instanceof MessagingApplication
                && ((MessagingApplication) getApplication()).getMessagingService() == this) {
            ((MessagingApplication) getApplication()).setMessagingService(null);
        }
        super.onDestroy();
    }
}
