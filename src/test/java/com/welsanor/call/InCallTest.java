/*
 * Drives an answered call through the call screen under Robolectric and checks the engine's state
 * after each control, rather than how the buttons look. Each test signs in against a RestBackend
 * opened in try-with-resources, so the server closes even when an assertion throws. The shared
 * CallHost is torn down after every test. The answered helper rings a call, swipes it answered and
 * returns the screen, handing the Call back through a one-element array. Activities the screen
 * starts are not launched on their own, so each test takes the started Intent and builds that
 * activity itself before tapping in it.
 */
package com.welsanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.call.dialpad.dtmf.DialpadDtmfActivity;
import com.welsanor.call.transfer.TransferCallActivity;
import com.welsanor.frsipacute.activities.CallScreenActivity;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.call.more.MoreCallsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import welsanor.com.root.R;

/** In a call: its controls act on the call, the call list shows every call, and a finished call is in the history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class InCallTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own host.
     */
    private final CallHost host = new CallHost();

    @After
    public void tearDown() {
        // Runs after each test, passed or failed, so what the host set up is released before the
        // next test.
        host.tearDown();
    }

    /** A call from the extension, answered by swipe on the call screen. */
    private CallScreenActivity answered(String extension, Call[] call) {
        // The array is an out-parameter, so the caller gets the Call as well as the returned
        // screen. call[0] is overwritten on every use, so a caller that needs an earlier call must
        // copy it first, as the call-list test does with first.
        call[0] = host.incoming(extension);
        CallScreenActivity screen = host.awaitCallScreen();
        // Answers through the slider, as a user would, so the screen's own answer path is
        // exercised rather than an accept on the Call.
        CallHost.swipe(screen.findViewById(R.id.sbAnswer), 2000);
        // Fails here, at the answer, rather than in a later control check, if the swipe did not
        // reach streaming.
        assertEquals(Call.State.StreamsRunning, call[0].getState());
        return screen;
    }

    private static void tap(View view) {
        // Robolectric's paused main looper holds posted tasks until it is idled. Idling right
        // after the click lets work the handler posted run before the next assertion reads its
        // effect.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root whose text is text, or null. */
    private static View withText(View root, String text) {
        // Searches depth-first, children in index order, so when two views carry the same text the
        // first in that order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing matches. Callers assert on != null, and tap would throw on a
        // null view.
        return null;
    }

    @Test
    public void muteSpeakerHoldDtmfAndTransferActOnTheCall() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            host.signIn(backend);
            Call[] call = new Call[1];
            CallScreenActivity screen = answered("202", call);

            tap(screen.findViewById(R.id.flMute));
            assertTrue(call[0].getMicrophoneMuted());
            tap(screen.findViewById(R.id.flSpeaker));
            assertEquals(AudioDevice.Type.Speaker, LinphoneManager.getCore().getOutputAudioDevice().getType());
            // Hold is a toggle: the first tap pauses the call and the second resumes it to
            // StreamsRunning.
            tap(screen.findViewById(R.id.flHold));
            assertEquals(Call.State.Paused, call[0].getState());
            tap(screen.findViewById(R.id.flHold));
            assertEquals(Call.State.StreamsRunning, call[0].getState());

            tap(screen.findViewById(R.id.flDialpad));
            // SignIn.nextStarted takes the Intent the screen started for the keypad, and setup()
            // then runs the keypad through create, start and resume with it.
            Intent dialpad = SignIn.nextStarted(screen, DialpadDtmfActivity.class);
            DialpadDtmfActivity keypad = Robolectric.buildActivity(DialpadDtmfActivity.class, dialpad).setup().get();
            // Keys are found by their label inside the keypad layout, not by id.
            tap(withText(keypad.findViewById(R.id.llDtmfKeypad), "5"));
            tap(withText(keypad.findViewById(R.id.llDtmfKeypad), "#"));
            // The peer reports the tones it received in order, so "5#" also checks that they went
            // out in tap order.
            assertEquals("5#", host.peer().dtmfsHeard(call[0]));

            tap(screen.findViewById(R.id.flTransfer));
            Intent transfer = SignIn.nextStarted(screen, TransferCallActivity.class);
            TransferCallActivity transferScreen = Robolectric.buildActivity(TransferCallActivity.class, transfer).setup().get();
            ((EditText) transferScreen.findViewById(R.id.etTransferNumber)).setText("203");
            tap(transferScreen.findViewById(R.id.btnTransferNow));
            // After the transfer, the call carries the typed number as its refer-to target and
            // ends Released.
            assertEquals("203", call[0].getReferTo());
            assertEquals(Call.State.Released, call[0].getState());
        }
    }

    @Test
    public void theDialpadClosesWhenTheFarEndHangsUp() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            host.signIn(backend);
            Call[] call = new Call[1];
            CallScreenActivity screen = answered("202", call);

            tap(screen.findViewById(R.id.flDialpad));
            Intent dialpad = SignIn.nextStarted(screen, DialpadDtmfActivity.class);
            DialpadDtmfActivity keypad = Robolectric.buildActivity(DialpadDtmfActivity.class, dialpad).setup().get();
            // The far end hangs up while the keypad is open and nothing is tapped, so the keypad
            // finishing shows it follows the call's end by itself.
            host.peer().hangUp(call[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(keypad.isFinishing());
        }
    }

    @Test
    public void theCallListShowsThreeCallsAndAFinishedCallIsInTheHistory() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            MainActivity main = host.signIn(backend);
            Call[] call = new Call[1];
            answered("202", call);
            // Kept before the next two answers overwrite call[0] with the 203 and 204 calls.
            Call first = call[0];
            answered("203", call);
            CallScreenActivity screen = answered("204", call);
            assertEquals(Call.State.Paused, first.getState()); // each answer held the call before it

            shadowOf(screen).getOptionsMenu().findItem(R.id.action_more).getActionView().performClick();
            Intent list = SignIn.nextStarted(screen, MoreCallsActivity.class);
            MoreCallsActivity calls = Robolectric.buildActivity(MoreCallsActivity.class, list).setup().get();
            RecyclerView rows = calls.findViewById(R.id.rvMoreCalls);
            // Rows appear only after layout, so the test idles until three child views exist. It
            // then checks that the adapter holds exactly three items, not more off screen.
            SignIn.idleUntil(() -> rows.getChildCount() == 3);
            assertEquals(3, rows.getAdapter().getItemCount());
            assertEquals(0, calls.viewPager.getCurrentItem()); // the calls' page, not the conference's
            for (String number : new String[]{"202", "203", "204"}) {
                // The number is the assertion message, so a failure names the call missing from
                // the list.
                assertTrue(number, withText(rows, number) != null);
            }

            host.peer().hangUp(first);
            shadowOf(Looper.getMainLooper()).idle();
            main.showTab(FragmentsAvailable.HISTORY);
            // The history list fills after the hang-up is handled, so the test waits for the 202
            // row before asserting it.
            SignIn.idleUntil(() -> withText(main.findViewById(R.id.historyList), "202") != null);
            assertTrue(withText(main.findViewById(R.id.historyList), "202") != null);
        }
    }
}
