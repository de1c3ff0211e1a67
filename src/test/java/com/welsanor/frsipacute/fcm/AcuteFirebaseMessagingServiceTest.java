package com.welsanor.frsipacute.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.welsanor.frsipacute.services.FrsipAcuteService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.RootService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import unnamed.BasePushAction;

/** Routing an incoming push: each kind of push reaches the service that acts on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class AcuteFirebaseMessagingServiceTest {

    private static final String SERVICE = "com.welsanor.frsipacute.services.FrsipAcuteService.";

    private Application app;
    private AcuteFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AcuteFirebaseMessagingService.class).create().get();
        shadowOf(app).clearStartedServices();
    }

    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    private Intent nextStarted(Class<?> serviceClass) {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Incoming call: the push wakes the SIP service with the account it names; without auto start it is dropped. */
    @Test
    public void callPushWakesTheSipServiceWithItsAccount() {
        String account = "{\"u\":\"100\",\"p\":\"pw\"}";
        push(BasePushAction.KEY_SIP_ACCOUNT, account);
        assertNull(shadowOf(app).getNextStartedService());

        AppUtils.setAutoStart(app, true);
        push(BasePushAction.KEY_SIP_ACCOUNT, account);

        Intent started = nextStarted(FrsipAcuteService.class);
        assertEquals(RootService.PUSH_RECEIVED_ACTION, started.getAction());
        assertEquals(account, started.getBundleExtra(RootService.EXTRA_KEY_BUNDLE)
                .getString(RootService.EXTRA_SIP_ACCOUNT));
    }

    /** Healthcare alert: shown, or cancelled by its cancel type, through the SIP service while no call manager runs. */
    @Test
    public void healthcareAlertPushIsShownAndCancelledThroughTheSipService() {
        AppUtils.setAutoStart(app, true);
        push("frSIPHealthcareAlertId", "a1", "frSIPHealthcareAlertRingtone", "bell",
                "frSIPHealthcareAlertURL", "https://alerts.example/a1", "frSIPHealthcareAlertRingDuration", "30");
        Intent shown = nextStarted(FrsipAcuteService.class);
        assertEquals(SERVICE + "ALERT_RECEIVED", shown.getAction());
        Bundle alert = shown.getBundleExtra(RootService.EXTRA_KEY_BUNDLE);
        assertEquals("a1", alert.getString(SERVICE + "ALERT_ID"));
        assertEquals("https://alerts.example/a1", alert.getString(SERVICE + "ALERT_URL"));

        push("frSIPHealthcareAlertId", "a1", BasePushAction.KEY_TYPE, BasePushAction.TYPE_ALERT_CANCEL);
        Intent cancelled = nextStarted(FrsipAcuteService.class);
        assertEquals(SERVICE + "ALERT_CANCELED", cancelled.getAction());
        assertEquals("a1", cancelled.getBundleExtra(RootService.EXTRA_KEY_BUNDLE).getString(SERVICE + "ALERT_ID"));
    }

    /** Push-to-talk: a "ptt" push starts the push-to-talk service, not the SIP service. */
    @Test
    public void pttPushStartsThePushToTalkService() {
        AppUtils.setAutoStart(app, true);
        push(BasePushAction.KEY_TYPE, BasePushAction.TYPE_PUSH_TO_TALK);

        nextStarted(PushToTalkService.class);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
