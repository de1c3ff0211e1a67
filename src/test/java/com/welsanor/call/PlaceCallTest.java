/*
 * Checks outgoing calls at two levels. The dialer test goes through the signed-in MainActivity:
 * typing 202 and tapping the call button must reach the server and then open a call screen bound
 * to the engine's call. After the far end hangs up, tapping the button with the field empty must
 * refill it with the last number. The engine test skips the UI: it builds LinphoneManager
 * directly, registers an account, places a call to a SipTarget and follows the states a listener
 * hears from OutgoingInit to StreamsRunning.
 */
package com.welsanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.welsanor.frsipacute.activities.CallScreenActivity;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import welsanor.com.root.R;

/**
 * Placing a call: the account registers, a dialed number becomes a call in the engine's list, and listeners hear its
 * states; from the dialer, a typed number is called and, with the field empty, the call button brings back the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class PlaceCallTest {

    private final CallHost host = new CallHost();

    @After
    public void dropEngine() {
        host.tearDown();
    }

    @Test
    public void aNumberTypedInTheDialerIsCalledAndAnEmptyFieldBringsItBackAfterwards() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            MainActivity main = host.signIn(backend);
            main.showTab(FragmentsAvailable.DIALER);
            // Idled so the dialer fragment's views exist before findViewById looks for the number
            // field.
            shadowOf(Looper.getMainLooper()).idle();
            EditText field = main.findViewById(R.id.Adress);
            field.setText("202");
            main.findViewById(R.id.flAudioCall).performClick();

            // The server is told of the call first, then the call service places it and opens the call screen.
            CallScreenActivity screen = host.awaitCallScreen();
            // The server's received list is the assertion message, so a failure shows what was
            // sent instead.
            assertTrue(backend.received.toString(), backend.received.contains("POST /RESTful/index.php/post/frsipacute/call"));
            // Only this call exists at this point, so index 0 is the one just placed.
            Call call = LinphoneManager.getCore().getCalls()[0];
            assertEquals("202", call.getRemoteAddress().getUsername());
            assertFalse(screen.isFinishing());
            // The screen must track this very Call object, not merely show some call.
            assertEquals(call, screen.mCurrentCall);
            // Media may still be setting up when the screen opens, and one more idle lets the call
            // reach StreamsRunning.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Call.State.StreamsRunning, call.getState());

            host.peer().hangUp(call);
            shadowOf(Looper.getMainLooper()).idle();
            // After the 202 call has ended, an empty field plus a tap on the call button must
            // bring 202 back into the field.
            field.setText("");
            main.findViewById(R.id.flAudioCall).performClick();
            assertEquals("202", field.getText().toString());
        }
    }

    @Test
    public void aDialedNumberBecomesACallThatListenersFollowUntilMediaRuns() {
        FrsipApplication app = (FrsipApplication) RuntimeEnvironment.getApplication();
        LinphoneManager manager = LinphoneManager.createInstance(app, null, null);
        ProxyConfig account = manager.addAccount("alice", "secret", "pbx.test", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Registration completes through the main looper, so the idle above is what lets the state
        // reach Ok.
        assertEquals(RegistrationState.Ok, account.getState());

        List<Call.State> heard = new ArrayList<>();
        // Added before makeCall so that the first state, OutgoingInit, is not missed.
        LinphoneManager.addListener((CoreListeners.CallStateListener) (call, state, message) -> heard.add(state));
        // The anonymous SipTarget gives the display name, server and dialed text. The call's
        // remote address is later checked against the server (domain) and the text (username).
        boolean placed = manager.makeCall(new LinphoneManager.SipTarget() {
            @Override
            public String getDisplayedName() {
                return "Bob";
            }

            @Override
            public String getServer() {
                return "pbx.test";
            }

            @Override
            public CharSequence getText() {
                return "1002";
            }
        }, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(placed);
        Core core = LinphoneManager.getCore();
        assertEquals(1, core.getCallsNb());
        Call call = core.getCalls()[0];
        assertEquals("1002", call.getRemoteAddress().getUsername());
        assertEquals("pbx.test", call.getRemoteAddress().getDomain());
        assertEquals(Call.State.StreamsRunning, call.getState());
        // Only the first and last states heard are fixed, and the ones in between are not
        // asserted.
        assertEquals(Call.State.OutgoingInit, heard.get(0));
        assertEquals(Call.State.StreamsRunning, heard.get(heard.size() - 1));
    }
}
