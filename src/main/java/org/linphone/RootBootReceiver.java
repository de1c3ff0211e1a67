package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.chat.services.RootMessagingService;
import com.welsanor.messaging.services.FrsipMessagingService;

import unnamed.AppUtils;
import unnamed.Logger2;

/**
 * Starts the app's services after the device booted, when the user enabled auto start and is
 * signed in: the SIP service (or its job while the app may not start services) and, with
 * messaging enabled, the messaging login. The flavor names the service classes.
 */
public abstract class RootBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        Logger2.debug("Boot completed. auto start = %s, logged in = %s",
                AppUtils.isAutoStartEnabled(context), AppUtils.isLoggedIn(context));
        if (!AppUtils.isAutoStartEnabled(context) || !AppUtils.isLoggedIn(context)) {
            return;
        }
        RootService.startServiceOrJob(context, getRootServiceClass(), getJobServiceClass());
        if (AppUtils.isMessagingEnabled(context)) {
            FrsipMessagingService.startLoginService(context, getMessagingServiceClass(),
                    getMessagingJobServiceClass());
        }
    }

    public abstract Class<? extends RootJobService> getJobServiceClass();

    public abstract Class<? extends RootMessagingJobService> getMessagingJobServiceClass();

    public abstract Class<? extends RootMessagingService> getMessagingServiceClass();

    public abstract Class<? extends RootService> getRootServiceClass();
}
