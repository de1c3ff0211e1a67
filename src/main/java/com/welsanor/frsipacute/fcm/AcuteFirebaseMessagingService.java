/*
 * Extends the shared push handler so that healthcare alert pushes are shown or cancelled after the
 * base handling runs. When a LinphoneManager instance already exists, the alert goes straight to
 * HealthcareCallListener. Otherwise the payload fields are copied into an intent with an
 * FrsipAcuteService action and started through RootService.startServiceCompat, using this class's
 * root and job service classes. The job service getters return null below API 26 (Android O).
 */
package com.welsanor.frsipacute.fcm;

import android.content.Intent;
import android.os.Build;

import com.welsanor.call.LinphoneManager;
import com.welsanor.fcm.RootFirebaseMessagingService;
import com.welsanor.frsipacute.messaging.MessagingJobService;
import com.welsanor.frsipacute.messaging.MessagingService;
import com.welsanor.frsipacute.services.FrsipAcuteJobService;
import com.welsanor.frsipacute.services.FrsipAcuteService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.RootJobService;
import org.linphone.RootService;

import unnamed.HealthcareCallListener;
import unnamed.Logger2;

/**
 * Firebase messaging service implementation.
 *
 */
public final class AcuteFirebaseMessagingService extends RootFirebaseMessagingService {

    @Override
    public void showAlert(JSONObject jsonObj) throws JSONException {
        // Base handling runs first; if it throws JSONException, no alert is shown here either.
        super.showAlert(jsonObj);

        if (LinphoneManager.isInstanceCreated()) {
            Logger2.log("Directly showing alert from push");
            // Each getString throws JSONException when its key is missing, and the exception
            // leaves the method, so a payload lacking any of the four fields shows nothing.
            HealthcareCallListener.showHealthcareAlert(getApplicationContext(),
                    jsonObj.getString("frSIPHealthcareAlertId"),
                    jsonObj.getString("frSIPHealthcareAlertRingtone"),
                    jsonObj.getString("frSIPHealthcareAlertURL"),
                    jsonObj.getString("frSIPHealthcareAlertRingDuration"));
        } else {
            Logger2.log("Showing alert via service");
            // All four fields are read while the intent is built, so a missing field throws before
            // startServiceCompat and no service is started.
            Intent intent = new Intent();
            intent.setAction("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_RECEIVED");
            intent.putExtra("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_ID",
                    jsonObj.getString("frSIPHealthcareAlertId"));
            intent.putExtra("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_RINGTONE",
                    jsonObj.getString("frSIPHealthcareAlertRingtone"));
            intent.putExtra("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_URL",
                    jsonObj.getString("frSIPHealthcareAlertURL"));
            intent.putExtra("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_RING_DURATION",
                    jsonObj.getString("frSIPHealthcareAlertRingDuration"));
            // Below API 26 getJobServiceClass gives null, so only the root service class is
            // non-null there.
            RootService.startServiceCompat(getBaseContext(), intent,
                    getRootServiceClass(), getJobServiceClass());
        }

    }

    @Override
    public void cancelAlert(JSONObject jsonObj) throws JSONException {
        super.cancelAlert(jsonObj);

        if (LinphoneManager.isInstanceCreated()) {
            Logger2.log("Directly cancelling alert from push");
            // Cancelling needs only the alert id, so a payload carrying just that field is enough.
            HealthcareCallListener.sendAlertCancel(getApplicationContext(),
                    jsonObj.getString("frSIPHealthcareAlertId"));
        } else {
            Logger2.log("Cancelling alert via service");
            Intent intent = new Intent();
            intent.setAction("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_CANCELED");
            intent.putExtra("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_ID",
                    jsonObj.getString("frSIPHealthcareAlertId"));
            RootService.startServiceCompat(getBaseContext(), intent,
                    getRootServiceClass(), getJobServiceClass());
        }

    }

    @Override
    public Class<? extends FrsipMessagingJobService> getFrsipMessagingJobServiceClass() {
        // Both job getters use the same API 26 check, while MessagingService and FrsipAcuteService
        // are returned on every level.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) ? MessagingJobService.class : null;
    }

    @Override
    public Class<? extends FrsipMessagingService> getFrsipMessagingServiceClass() {
        return MessagingService.class;
    }

    @Override
    public Class<? extends PushToTalkService> getPushToTalkServiceClass() {
        // Returns the shared PushToTalkService class itself, not a subclass.
        return PushToTalkService.class;
    }

    @Override
    public Class<? extends RootJobService> getJobServiceClass() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) ? FrsipAcuteJobService.class : null;
    }

    @Override
    public Class<? extends RootService> getRootServiceClass() {
        return FrsipAcuteService.class;
    }
}
