package com.welsanor.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welsanor.messaging.services.FrsipMessagingService;

import org.linphone.RootApplication;
import org.linphone.RootService;

import unnamed.AppUtils;
import unnamed.Logger2;

/**
 * The background push service used when Google Play services (and so Firebase push) are missing:
 * PlayServicesChecker enables it only then. Without push, calls and messages reach the app over
 * its own connections, so this service keeps them up while signed in: the SIP service and, with
 * messaging on, the messaging login.
 */
public class GlobalMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AppUtils.isLoggedIn(this)) {
            Logger2.debug("GlobalMessagingService: not signed in, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }
        RootApplication application = (RootApplication) getApplication();
        RootService.startServiceOrJob(this, application.getRootServiceClass(), application.getJobServiceClass2());
        if (AppUtils.isMessagingEnabled(this)) {
            FrsipMessagingService.startLoginService(this, application.getMessagingServiceClass(),
                    application.getJobServiceClass());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
