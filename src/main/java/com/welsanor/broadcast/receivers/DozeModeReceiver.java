/*
 * Watches deep and light idle-mode broadcasts and, once the device leaves idle, starts the root
 * service and, if enabled, the messaging service, after waiting briefly for a network. Recovery
 * runs on a Handler as a RecoveryTask that reposts itself while no network is reported, sharing
 * retryCount and the service classes with the receiver. When the device enters idle and the app
 * cannot keep services running, the core is told the network is unreachable. Every broadcast ends
 * with a local broadcast of the current idle state.
 */
package com.welsanor.broadcast.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.welsanor.call.LinphoneManager;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

import org.linphone.RootJobService;
import org.linphone.RootService;
import org.linphone.core.Core;

import unnamed.AppUtils;
import unnamed.NetworkManager;
import unnamed.DeviceFeatures;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.Logger2;

@TargetApi(Build.VERSION_CODES.M)
public class DozeModeReceiver extends BroadcastReceiver {
    /**
     * The four service classes are passed to the start helpers, so the receiver starts whatever
     * concrete subclasses its creator supplies.
     */
    public Class<? extends FrsipMessagingService> messagingServiceClass;
    public Class<? extends FrsipMessagingJobService> messagingJobServiceClass;
    public Class<? extends RootService> rootServiceClass;
    public Class<? extends RootJobService> rootJobServiceClass;

    /**
     * Most recently posted recovery task, kept so a later exit from idle can cancel it before
     * posting its own.
     */
    public RecoveryTask pendingTask;

    /**
     * Created on the thread that builds the receiver, so recovery tasks run on that thread's
     * looper.
     */
    public Handler handler = new Handler();

    public DozeModeReceiver(Class<? extends FrsipMessagingService> messagingServiceClass,
                            Class<? extends FrsipMessagingJobService> messagingJobServiceClass,
                            Class<? extends RootService> rootServiceClass
            , Class<? extends RootJobService> rootJobServiceClass) {
        this.messagingServiceClass = messagingServiceClass;
        this.messagingJobServiceClass = messagingJobServiceClass;
        this.rootServiceClass = rootServiceClass;
        this.rootJobServiceClass = rootJobServiceClass;
    }

    /**
     * Shared by all recovery tasks and reset to 0 once a task stops retrying or is replaced.
     */
    public int retryCount = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Any action other than the two idle-mode actions leaves leftDoze false and is handled as
        // entering idle.
        boolean leftDoze = intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) ?
                !powerManager.isDeviceIdleMode() :
                (intent.getAction().equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED") && !AppUtils.isDeviceLightIdle(context));

        Logger2.debug("================DOZE received!!===================");
        if (intent.getAction().equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED")) {
            Logger2.debug("*****THIS IS A LIGHT DOZE MODE*****");
        }

        // Because && binds tighter than ||, this is true when no push channel is available, or
        // when push-to-talk is on and controlled by a headset.
        boolean canRunService = !AppUtils.isAnyPushAvailable(context)
                || DeviceFeatures.isPttEnabled(context)
                && AppUtils.isPushToTalkHeadsetControlled(context);

        if (leftDoze) {
            Logger2.debug("Device left doze mode.");
            if (canRunService) {
                Logger2.debug("Will try to run services and reconnect app.");
                // Cancelling first keeps only one recovery loop running, so two tasks never
                // advance retryCount together.
                if (pendingTask != null) {
                    handler.removeCallbacks(pendingTask);
                    retryCount = 0;
                }
                pendingTask = new RecoveryTask(context, intent);
                handler.post(pendingTask);
            }
        } else {
            if (canRunService) {
                Logger2.debug("Device entered doze mode. App is foreground service so doing nothing.");
            } else {
                Logger2.debug("Device entered doze mode. Setting network reachable to false.");
                Core core = LinphoneManager.getCoreSafely();
                if (core != null) {
                    LinphoneManager.onCoreStateChanged(core, false);
                } else {
                    Logger2.debug("Core is null. Cannot do setNetworkReachable(false)");
                }
            }
        }

        //Notify any listeners of the current doze mode status.
        Intent dozeInfo = new Intent("com.welsanor.broadcast.receivers" +
                ".DozeModeReceiver.DOZE_MODE_BROADCAST");
        // The extra is true while the device is in idle mode, the inverse of leftDoze.
        dozeInfo.putExtra
                ("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST_STATUS",
                        !leftDoze);
        LocalBroadcastManager.getInstance(context).sendBroadcast(dozeInfo);
    }

    public class RecoveryTask implements Runnable {
        public Context context;
        public Intent intent;

        public RecoveryTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run() {
            if (NetworkManager.getNetworkType(context) != 0) {
                Logger2.debug("App now has valid connection. Will run services");
            } else {
                // With the post-increment the task reposts itself at counts 0 through 3, one
                // second apart, and on the fifth run, about four seconds after the first, starts
                // the services anyway.
                if (retryCount < 4) {
                    Logger2.debug("No connection. Retrying " + retryCount++);
                    handler.postDelayed(this, 1000);
                    return;
                }
                Logger2.debug("Max tries has reached but still not valid connection. Will run " +
                        "services otherwise");
            }
            retryCount = 0;
            // The messaging service is only started when auto start is also enabled.
            if (AppUtils.isAutoStartEnabled(context)) {
                Logger2.debug("Doze. running root service");
                RootService.startServiceCompat(context, intent, rootServiceClass, rootJobServiceClass);
                if (AppUtils.isMessagingEnabled(context)) {
                    Logger2.debug("Doze. running IM service");
                    FrsipMessagingService.startLoginService(
                            context, messagingServiceClass, messagingJobServiceClass);
                }
            }
        }
    }
}
