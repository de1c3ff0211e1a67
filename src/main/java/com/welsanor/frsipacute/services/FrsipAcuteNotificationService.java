/*
 * Push notification service that, once its event manager connects, registers a
 * NotificationWebSocketAdapter built from this service and its Application.
 */
package com.welsanor.frsipacute.services;

import android.app.Application;

import com.welsanor.frsiplibrary.push.FrsipNotificationService;

import unnamed.EventDispatcherManager;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;
import unnamed.NotificationWebSocketAdapter;
import kotlin.Unit;

public final class FrsipAcuteNotificationService extends FrsipNotificationService {
    @Override
    public void onEventManagerConnected(EventDispatcherManager eventDispatcherManager) {
        // A null manager skips registration, but the log line below is still written, so that log
        // entry alone does not show that an adapter was registered.
        if (eventDispatcherManager != null) {
            Application application = getApplication();
            Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
            eventDispatcherManager.register(new NotificationWebSocketAdapter(this, application));
            Unit unit = Unit.INSTANCE;
        }
        Logger2.log("registerNotificationWebSocketAdapter");
    }
}
