/*
 * A base Firebase messaging service that logs incoming push data and passes the data map to the
 * subclass's handler from getNotificationHandler, but only when AppUtils reports auto start as
 * enabled. When a new token arrives and the same check passes, it rewrites the stored registration
 * status through DeviceRegistration and sends the token to the server through FirebaseHelper.
 */
package com.welsanor.frsiplibrary.fcm;

import com.welsanor.frsiplibrary.network.DeviceRegistration;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import unnamed.AppUtils;
import unnamed.BasePushAction;
import unnamed.Logger2;

/**
 * Abstract firebase messaging service for the app.
 */
public abstract class FrsipFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger2.log("Notification data received from FCM: " + remoteMessage.getData());

        if (AppUtils.isAutoStartEnabled(getBaseContext())) {
            getNotificationHandler().handle(remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Logger2.log("token received");
        Logger2.log("token from onNewToken = <hidden>");

        if (AppUtils.isAutoStartEnabled(getApplicationContext())) {
            // Dynamically register token
            Logger2.log("Resetting firebase helper for the new token");
            DeviceRegistration.saveRegistrationStatus(getBaseContext(), 0, true);
            FirebaseHelper.Companion.sendTokenToServer(getBaseContext(), token);
        }
    }

    public abstract BasePushAction getNotificationHandler();

}
