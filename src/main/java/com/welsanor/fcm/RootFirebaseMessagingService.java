/*
 * Supplies the push message handler: a RootPushAction built from this service, the Application and
 * a ServiceClassProvider. The provider forwards each class lookup to the abstract getters, so
 * subclasses decide which job, push-to-talk, messaging and root service classes the handler
 * receives. When push alerts are enabled, a listener routes alert show and cancel events to
 * showAlert and cancelAlert. Those methods only log here, and subclasses can override them.
 */
package com.welsanor.fcm;

import android.app.Application;

import com.welsanor.frsiplibrary.fcm.FrsipFirebaseMessagingService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.RootJobService;
import org.linphone.RootService;

import unnamed.AlertPushListener;
import unnamed.BasePushAction;
import unnamed.DeviceFeatures;
import unnamed.Logger2;
import unnamed.RootPushAction;
import unnamed.ServiceClassProvider;

public abstract class RootFirebaseMessagingService extends FrsipFirebaseMessagingService {

    @Override
    public BasePushAction getNotificationHandler() {
        final Application application = getApplication();
        // Each lookup calls the subclass getter at the moment it is asked, not when the provider
        // is built. isEnabled always reports false.
        final ServiceClassProvider serviceClasses = new ServiceClassProvider() {
            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public Class<? extends RootJobService> rootJobServiceClass() {
                return getJobServiceClass();
            }

            @Override
            public Class<? extends PushToTalkService> pushToTalkServiceClass() {
                return getPushToTalkServiceClass();
            }

            @Override
            public Class<? extends FrsipMessagingJobService> messagingJobServiceClass() {
                return getFrsipMessagingJobServiceClass();
            }

            @Override
            public Class<? extends RootService> rootServiceClass() {
                return getRootServiceClass();
            }

            @Override
            public Class<? extends FrsipMessagingService> messagingServiceClass() {
                return getFrsipMessagingServiceClass();
            }
        };
        RootPushAction pushAction = new RootPushAction(this, application, serviceClasses);
        // Without this feature flag no listener is set, so showAlert and cancelAlert are not
        // reached through this handler.
        if (DeviceFeatures.isPushAlertEnabled()) { // enable push to show alert
            pushAction.setPushListener(new AlertPushListener() {
                @Override
                public void onShowAlert(JSONObject jsonObj) throws JSONException {
                    showAlert(jsonObj);
                }

                @Override
                public void onCancelAlert(JSONObject jsonObj) throws JSONException {
                    cancelAlert(jsonObj);
                }
            });
        }
        return pushAction;
    }

    /**
     * The default only logs: the JSON payload is ignored and the declared JSONException is never
     * thrown here.
     */
    public void showAlert(JSONObject jsonObj) throws JSONException {
        Logger2.log("RootFirebaseMessagingService -> showAlert");
    }

    public void cancelAlert(JSONObject jsonObj) throws JSONException {
        Logger2.log("RootFirebaseMessagingService -> cancelAlert");
    }

    /**
     * Each of these five getters backs one provider method above and decides which class the push
     * handler receives for that role.
     */
    public abstract Class<? extends RootJobService> getJobServiceClass();

    public abstract Class<? extends PushToTalkService> getPushToTalkServiceClass();

    public abstract Class<? extends FrsipMessagingJobService> getFrsipMessagingJobServiceClass();

    public abstract Class<? extends RootService> getRootServiceClass();

    public abstract Class<? extends FrsipMessagingService> getFrsipMessagingServiceClass();
}
