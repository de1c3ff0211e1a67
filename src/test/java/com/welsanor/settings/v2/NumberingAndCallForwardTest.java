/*
 * Drives two settings screens against a fresh RestBackend: each test signs user 201 in through the
 * login screen, opens the Settings tab, taps a category row and works a preference found by its
 * key. The backend is built before sign-in because sign-in talks to it, and closed after
 * SignIn.tearDown. open turns the intent a row tap started into a live SettingsCategoryActivity,
 * because Robolectric only records started activities. Each change is checked on the screen (a
 * summary or checked state) and in the backend's schedule.
 */
package com.welsanor.settings.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.settings.SettingsCategoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import welsanor.com.root.R;

/**
 * The settings tab's Numbering category changes the current status, and the Call category adds and
 * removes a call forward, each on the REST stand-in's numbering plan, signed in from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class NumberingAndCallForwardTest {

    /**
     * Fresh per test; its schedule is read to confirm what the app sent for user 201.
     */
    private RestBackend backend;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = new RestBackend();
        // The device's sounds (the categories show the tones' titles); Robolectric's player knows none.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Signing in after the media provider is set means any tone the screens load already
        // resolves; the Settings tab is then tapped so the category rows are in main's view tree.
        main = SignIn.throughLoginScreen(backend, "201", "4711");
        SignIn.tapTab(main, FragmentsAvailable.SETTINGS);
    }

    @After
    public void tearDown() {
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void numberingChangesTheCurrentStatus() {
        // open clicks the row whatever its visibility, so the row is checked visible here first.
        assertEquals(View.VISIBLE, main.findViewById(R.id.llNumbering).getVisibility());
        SettingsCategoryActivity numbering = open(R.id.llNumbering);
        // fragment is cast to PreferenceFragmentCompat so the preference can be looked up by its
        // key.
        Preference current = ((PreferenceFragmentCompat) numbering.fragment).findPreference("preference_current_status");
        // The summary may be filled only after the screen is set up, so the test idles until the
        // follow-my-schedule text shows before asserting it.
        SignIn.idleUntil(() -> main.getString(R.string.follow_my_schedule).contentEquals(current.getSummary()));
        assertEquals(main.getString(R.string.follow_my_schedule), current.getSummary().toString());

        current.performClick();
        // The status list's rows may come after the click; SignIn.row gives null until a row
        // reading "Lunch" exists.
        SignIn.idleUntil(() -> SignIn.row(numbering, "Lunch") != null);
        SignIn.row(numbering, "Lunch").performClick();
        // The backend's record for 201, not the screen, shows that the choice was sent.
        SignIn.idleUntil(() -> "Lunch".equals(backend.schedule.simpleStatus("201")));
        assertEquals("Lunch", backend.schedule.simpleStatus("201"));

        // Returning to the preference list is what should refresh the current status summary to
        // the new choice.
        numbering.getSupportFragmentManager().popBackStackImmediate();
        SignIn.idleUntil(() -> "Lunch".contentEquals(current.getSummary()));
        assertEquals("Lunch", current.getSummary().toString());
    }

    @Test
    public void aCallForwardIsAddedAndRemoved() {
        // The push-to-talk server's licence, which the collaboration options (call forward among them) need.
        AppUtils.setPttLicense(main, true);
        // The licence is set before the screen opens, so the Call category is built with it.
        SettingsCategoryActivity call = open(R.id.llCall);
        TwoStatePreference forward = ((PreferenceFragmentCompat) call.fragment).findPreference("preference_call_forward");
        // The forward preference may become visible only after the screen has settled.
        SignIn.idleUntil(forward::isVisible);
        assertTrue(forward.isVisible());

        forward.performClick();
        // Idled so the number dialog is shown before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog number = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) number.findViewById(android.R.id.edit)).setText("0612345678");
        number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both sides, since the checked state and the backend's record may change at
        // different times.
        SignIn.idleUntil(() -> forward.isChecked() && "0612345678".equals(backend.schedule.callForward("201")));
        assertEquals("0612345678", backend.schedule.callForward("201"));
        assertTrue(forward.isChecked());
        // The summary is forward_to filled in with the number, not the bare number.
        assertEquals(call.getString(R.string.forward_to, "0612345678"), forward.getSummary().toString());

        // A second click on the checked preference removes the forward: the backend then holds
        // null for 201 and the summary is emptied.
        forward.performClick();
        SignIn.idleUntil(() -> backend.schedule.callForward("201") == null && forward.getSummary().length() == 0);
        assertNull(backend.schedule.callForward("201"));
        assertFalse(forward.isChecked());
        assertEquals("", forward.getSummary().toString());
    }

    /**
     * Clicks the row in main, takes the SettingsCategoryActivity intent it started, and builds the
     * activity through create, start and resume, then idles so the category fragment is attached.
     */
    private SettingsCategoryActivity open(int row) {
        main.findViewById(row).performClick();
        SettingsCategoryActivity screen = Robolectric.buildActivity(SettingsCategoryActivity.class,
                SignIn.nextStarted(main, SettingsCategoryActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
