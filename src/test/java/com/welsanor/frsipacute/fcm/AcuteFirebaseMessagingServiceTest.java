/*
 * Feeds RemoteMessage data bundles to AcuteFirebaseMessagingService.onMessageReceived and checks
 * which service or activity the app starts in response. push builds the bundle from alternating
 * keys and values, and nextStarted pops the next recorded service start and checks its class. The
 * first three tests only inspect those intents. The signed-in tests go on to build the started
 * FrsipAcuteService, HealthcareAlertActivity or AlarmDummyActivity from them, click their dialogs,
 * and check the acknowledge requests recorded by the RestBackend. announcementPopUp serves both
 * announcement tests; sipService is a field so the finally block can destroy it.
 */
package com.welsanor.frsipacute.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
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

import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.welsanor.frsipacute.healthcare.alert.HealthcareAlertActivity;
import com.welsanor.pushtotalk.activities.AlarmDummyActivity;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import unnamed.BasePushAction;

/** Routing an incoming push: each kind of push reaches the service that acts on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class AcuteFirebaseMessagingServiceTest {

    /**
     * Actions and bundle keys are this class name plus a suffix, as in SERVICE + "ALERT_ID"; the
     * trailing dot is part of the prefix.
     */
    private static final String SERVICE = "com.welsanor.frsipacute.services.FrsipAcuteService.";

    private Application app;
    private AcuteFirebaseMessagingService service;
    /**
     * Only the healthcare acknowledge test assigns this, after the push has started the service.
     */
    private org.robolectric.android.controller.ServiceController<FrsipAcuteService> sipService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service is created before each test, and clearing the started services afterwards
        // leaves each test with an empty queue.
        service = Robolectric.buildService(AcuteFirebaseMessagingService.class).create().get();
        shadowOf(app).clearStartedServices();
    }

    /**
     * The arguments must come in pairs: push("a", "1", "b", "2") puts a=1 and b=2, while an
     * unpaired last key makes i + 1 run past the array and throw.
     */
    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The whole bundle becomes the message data, as if it had arrived from Firebase.
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Fails the test when nothing was started or a different service was. Otherwise it returns the
     * intent for further checks.
     */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Incoming call: the push wakes the SIP service with the account it names; without auto start it is dropped. */
    @Test
    public void callPushWakesTheSipServiceWithItsAccount() {
        // The account is passed on as an opaque JSON string; the test checks only that it arrives
        // unchanged.
        String account = "{\"u\":\"100\",\"p\":\"pw\"}";
        push(BasePushAction.KEY_SIP_ACCOUNT, account);
        // Auto start has not been turned on yet, so this first push must start nothing.
        assertNull(shadowOf(app).getNextStartedService());

        AppUtils.setAutoStart(app, true);
        push(BasePushAction.KEY_SIP_ACCOUNT, account);

        Intent started = nextStarted(FrsipAcuteService.class);
        assertEquals(RootService.PUSH_RECEIVED_ACTION, started.getAction());
        // The account is not a top-level extra: it sits in a nested bundle under EXTRA_KEY_BUNDLE.
        assertEquals(account, started.getBundleExtra(RootService.EXTRA_KEY_BUNDLE)
                .getString(RootService.EXTRA_SIP_ACCOUNT));
    }

    /** Healthcare alert: shown, or cancelled by its cancel type, through the SIP service while no call manager runs. */
    @Test
    public void healthcareAlertPushIsShownAndCancelledThroughTheSipService() {
        AppUtils.setAutoStart(app, true);
        // Push keys are renamed on the way: frSIPHealthcareAlertId becomes SERVICE + "ALERT_ID"
        // and frSIPHealthcareAlertURL becomes SERVICE + "ALERT_URL".
        push("frSIPHealthcareAlertId", "a1", "frSIPHealthcareAlertRingtone", "bell",
                "frSIPHealthcareAlertURL", "https://alerts.example/a1", "frSIPHealthcareAlertRingDuration", "30");
        Intent shown = nextStarted(FrsipAcuteService.class);
        assertEquals(SERVICE + "ALERT_RECEIVED", shown.getAction());
        Bundle alert = shown.getBundleExtra(RootService.EXTRA_KEY_BUNDLE);
        assertEquals("a1", alert.getString(SERVICE + "ALERT_ID"));
        assertEquals("https://alerts.example/a1", alert.getString(SERVICE + "ALERT_URL"));

        // A cancel carries only the alert id and the cancel type, and it must still name the same
        // alert, a1.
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
        // The push-to-talk service must be the only start; the SIP service is not also woken.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Signed in: a healthcare alert push comes up through the SIP service, and accepting it acknowledges it to the server. */
    @Test
    public void healthcareAlertPushIsShownAndAcknowledged() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            SignIn.throughLoginScreen(backend, "201", "4711");
            AppUtils.setAutoStart(app, true);
            // Drops the starts made by signing in, so nextStarted below finds the start this push
            // made.
            shadowOf(app).clearStartedServices();
            push("frSIPHealthcareAlertId", "51", "frSIPHealthcareAlertRingtone", "1",
                    "frSIPHealthcareAlertURL", "about:blank", "frSIPHealthcareAlertRingDuration", "30");
            // Building the service from the intent the push started lets onStartCommand see its
            // action and alert bundle; startCommand passes flags 0 and start id 1.
            sipService = Robolectric.buildService(FrsipAcuteService.class, nextStarted(FrsipAcuteService.class)).create().startCommand(0, 1);

            // The alert screen is built from the next activity start recorded by the shadow after
            // the service handled the push.
            HealthcareAlertActivity alert = Robolectric.buildActivity(HealthcareAlertActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            // Alerts are added after setup, so the map is polled until it is no longer empty
            // before the dialog is read.
            SignIn.idleUntil(() -> !alert.alerts.isEmpty());
            DialogFragment dialog = alert.alerts.get("51").dialog;
            ((Button) dialog.getDialog().findViewById(com.welsanor.frsipacute.R.id.acceptCallButton)).performClick();
            // The acknowledge is checked through the request line that the backend records.
            SignIn.idleUntil(() -> backend.received.contains("POST /RESTful/index.php/post/healthcare/alert/acknowledge"));
            assertEquals(true, backend.received.contains("POST /RESTful/index.php/post/healthcare/alert/acknowledge"));
            assertEquals(true, alert.alerts.get("51").isDismissed());
        } finally {
            // Null when the test failed before the service was built, so there is nothing to
            // destroy.
            if (sipService != null) {
                sipService.destroy(); // the call manager it made goes with it
            }
            SignIn.tearDown();
        }
    }

    /** Signed in: an announcement push pops up over the screen, and its acknowledge reaches the server. */
    @Test
    public void announcementPushPopsUpAndIsAcknowledged() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            SignIn.throughLoginScreen(backend, "201", "4711");
            AppUtils.setAutoStart(app, true);
            AlarmDummyActivity popUp = announcementPopUp().get();
            // The pop-up shows the content field, not the title.
            assertEquals("Fire drill at 10:00", popUp.message);
            // The positive button is the one that sends the acknowledge.
            popUp.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            SignIn.idleUntil(popUp::isFinishing);
            assertEquals(true, popUp.isFinishing());
            assertEquals(true, backend.received.contains("POST /RESTful/index.php/post/announcement/event/acknowledge"));
        } finally {
            SignIn.tearDown();
        }
    }

    /** Signed in: an announcement whose acknowledge cannot reach the server (network down) stays up to be acknowledged, and is kept when the screen goes. */
    @Test
    public void announcementWhoseAcknowledgeFailsStaysToBeAcknowledgedAgain() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            SignIn.throughLoginScreen(backend, "201", "4711");
            AppUtils.setAutoStart(app, true);
            org.robolectric.android.controller.ActivityController<AlarmDummyActivity> popUp = announcementPopUp();
            // Closing the backend before the tap makes the acknowledge request fail.
            backend.close();
            popUp.get().dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle(); // the tap dismisses the dialog
            // After the failure the same dialog has to come back up, so the test waits for it to
            // be showing again.
            SignIn.idleUntil(popUp.get().dialog::isShowing);
            assertEquals(true, popUp.get().dialog.isShowing());
            // Pausing and stopping takes the screen away without acknowledging. The event id 31
            // from announcementPopUp then has to stay stored in AppUtils.
            popUp.pause().stop();
            assertEquals("31", AppUtils.getAlertDialogId(app));
        } finally {
            SignIn.tearDown();
        }
    }

    /** Signed in: a BMS alarm push brings up the alarm screen over the push-to-talk service; once closed it lets go of the service. */
    @Test
    public void bmsAlarmScreenLetsGoOfThePushToTalkServiceWhenItCloses() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            // The push-to-talk service is created first, and its binder is registered for bind
            // requests. The alarm screen therefore binds to this very instance, and the test can
            // reach its alarmDialog.
            PushToTalkService ptt = Robolectric.buildService(PushToTalkService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PushToTalkService.class),
                    new ComponentName(app, PushToTalkService.class), ptt.binder);
            SignIn.throughLoginScreen(backend, "201", "4711");
            push("frSIPBMSAlarmId", "61", "frSIPBMSAlarmDescription", "Boiler pressure low",
                    "frSIPBMSAlarmTime", "10:00", "frSIPBMSAlarmAlertDuration", "0");
            // Drains all started activities and keeps the last AlarmDummyActivity start; shown
            // stays null if there was none.
            Intent shown = null;
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                shown = AlarmDummyActivity.class.getName().equals(i.getComponent().getClassName()) ? i : shown;
            }
            org.robolectric.android.controller.ActivityController<AlarmDummyActivity> popUp =
                    Robolectric.buildActivity(AlarmDummyActivity.class, shown).setup();
            // alarmDialog is set by the service once the alarm screen's binding has reached it.
            SignIn.idleUntil(() -> ptt.alarmDialog != null);
            ptt.alarmDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            SignIn.idleUntil(popUp.get()::isFinishing);
            // Destroying the screen after its dialog is accepted must unbind it; the shadow
            // records every connection that was passed to unbindService.
            popUp.pause().stop().destroy();
            assertTrue(shadowOf(app).getUnboundServiceConnections().contains(popUp.get().serviceConnection));
        } finally {
            SignIn.tearDown();
        }
    }

    /** The "Fire drill" announcement pushed to the signed-in user: the pop-up it brings up over the screen. */
    private org.robolectric.android.controller.ActivityController<AlarmDummyActivity> announcementPopUp() {
        // The device's decoder: the notification tone is a one-second sound.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // Announcement keys carry an "announcement." prefix; the id 31 is the one the failure test
        // later expects to stay stored.
        push("announcement.frSIPAnnouncementEventId", "31", "announcement.frSIPAnnouncementContent", "Fire drill at 10:00",
                "announcement.frSIPAnnouncementTitle", "Fire drill", "announcement.frSIPAnnouncementTime", "10:00",
                "announcement.frSIPAnnouncementSenderName", "203", "announcement.frSIPAnnouncementTargetName", "All");
        // As in the BMS alarm test: the last AlarmDummyActivity start among everything queued.
        Intent shown = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            shown = AlarmDummyActivity.class.getName().equals(i.getComponent().getClassName()) ? i : shown;
        }
        return Robolectric.buildActivity(AlarmDummyActivity.class, shown).setup();
    }
}
