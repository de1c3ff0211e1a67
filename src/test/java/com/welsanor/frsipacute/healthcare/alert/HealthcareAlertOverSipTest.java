/*
 * Sends healthcare alerts from the CallHost's SIP peer as subscriptions with
 * X-frSIP-Healthcare-Alert headers, and checks the HealthcareAlertActivity that each one opens.
 * alertScreen is the shared path. It sends the headers, takes the last start of the alert screen,
 * checks its alertId extra, sets the screen up and waits until LinphoneManager reports ringing.
 * The tests then send a cancel, click accept, recreate the screen, or leave the ringtone header
 * out. The host is signed in inside each test and torn down after it.
 */
package com.welsanor.frsipacute.healthcare.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.welsanor.call.CallHost;
import com.welsanor.call.LinphoneManager;
import com.welsanor.frsipacute.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;

/** Healthcare alerts that the phone system sends over SIP: shown and ringing, stopped by their cancel, acknowledged when accepted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class HealthcareAlertOverSipTest {
    /**
     * The request line the backend records when an alert is acknowledged.
     */
    private static final String ACKNOWLEDGE = "POST /RESTful/index.php/post/healthcare/alert/acknowledge";
    /**
     * JUnit makes a new instance for each test, so each test gets its own host, which tearDown
     * releases.
     */
    private final CallHost host = new CallHost();

    @After
    public void tearDown() {
        host.tearDown();
    }

    @Test
    public void anAlertRingsUntilItsCancelAndAnAcceptedOneIsAcknowledged() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            host.signIn(backend);
            // The device's decoder: the alert tones are one-second sounds.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

            HealthcareAlertActivity cancelled = alert("52");
            // alert("52") already waited for ringing, so this checks that the ringing has not
            // stopped before the cancel.
            assertTrue(LinphoneManager.getInstance().ringing);
            // The cancel uses its own event name but the same id header, tying it to alert 52.
            host.peer().subscribe("X-frSIP-Healthcare-Alert-Cancel", "frSIPHealthcareAlertId", "52");
            // Idling delivers the cancel before its effects are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(LinphoneManager.getInstance().ringing);
            assertTrue(cancelled.alerts.isEmpty());
            // With its last alert cancelled, the screen has nothing left and closes.
            assertTrue(cancelled.isFinishing());

            HealthcareAlertActivity accepted = alert("51");
            Button accept = accepted.alerts.get("51").dialog.getDialog().findViewById(R.id.acceptCallButton);
            accept.performClick();
            SignIn.idleUntil(() -> backend.received.contains(ACKNOWLEDGE));
            assertTrue(backend.received.contains(ACKNOWLEDGE));
            // Accepting must stop the ringtone as well as send the acknowledge.
            assertFalse(LinphoneManager.getInstance().ringing);
            assertTrue(accepted.alerts.get("51").isDismissed());
        }
    }

    @Test
    public void anAlertTurnedWithThePhoneIsShownOnceAndStillTimesOut() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            host.signIn(backend);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

            // recreate() destroys the screen and builds it again as a configuration change does.
            // The alert must not be added a second time when the screen comes back.
            HealthcareAlertActivity turned = alertScreen("53").recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Counts the fragments tagged with the alert id; a duplicate would make this 2.
            long shown = turned.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> "53".equals(f.getTag())).count();
            assertEquals(1, shown);
            // The alert's ring duration is 30 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // The ring duration starts out at 30 seconds. The screen closes on its own even after
            // being recreated.
            assertTrue(turned.isFinishing());
        }
    }

    @Test
    public void anAlertSentWithoutARingtoneIsShownAndRings() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            host.signIn(backend);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

            // The same alert as alertScreen(String) sends, minus the frSIPHealthcareAlertRingtone
            // header.
            HealthcareAlertActivity shown = alertScreen("54", "frSIPHealthcareAlertId", "54",
                    "frSIPHealthcareAlertURL", "about:blank", "frSIPHealthcareAlertRingDuration", "30").get();
            assertTrue(shown.alerts.containsKey("54"));
            assertTrue(LinphoneManager.getInstance().ringing);
        }
    }

    /** The phone system's alert with this id: the alert screen it opens, once its ringtone has started. */
    private HealthcareAlertActivity alert(String id) {
        // alertScreen has already waited for ringing, so the returned screen is ringing.
        return alertScreen(id).get();
    }

    /** As {@link #alert}, with the screen's controller. */
    private ActivityController<HealthcareAlertActivity> alertScreen(String id) {
        // The default headers: ringtone 1, a blank page as the URL, and a 30-second ring duration.
        return alertScreen(id, "frSIPHealthcareAlertId", id, "frSIPHealthcareAlertRingtone", "1",
                "frSIPHealthcareAlertURL", "about:blank", "frSIPHealthcareAlertRingDuration", "30");
    }

    /** As {@link #alertScreen(String)}, the alert sent with these SIP headers (name, value, name, value...). */
    private ActivityController<HealthcareAlertActivity> alertScreen(String id, String... headers) {
        // The headers are given as name, value pairs after the event name.
        host.peer().subscribe("X-frSIP-Healthcare-Alert", headers);
        Intent shown = null;
        // Drains every started activity and keeps the last start of the alert screen. The alertId
        // check that follows fails the test if there was none.
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            shown = HealthcareAlertActivity.class.getName().equals(i.getComponent().getClassName()) ? i : shown;
        }
        assertEquals(id, shown.getStringExtra("alertId"));
        ActivityController<HealthcareAlertActivity> screen = Robolectric.buildActivity(HealthcareAlertActivity.class, shown).setup();
        // Advancing one second of main-looper time lets the screen's posted work run before
        // ringing is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Polls until LinphoneManager reports the ringtone playing, so every caller gets a screen
        // that is already ringing.
        SignIn.idleUntil(() -> LinphoneManager.getInstance().ringing);
        return screen;
    }
}
