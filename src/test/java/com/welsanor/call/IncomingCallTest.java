/*
 * Rings a call from 202 on the call screen and checks both sliders. Answering with sbAnswer must
 * reach StreamsRunning and show the in-call controls. Declining with sbDecline must release the
 * call, log it as Declined and finish the screen. The ringing helper signs in, checks the incoming
 * layout before any swipe and returns the screen, handing the Call back through a one-element
 * array.
 */
package com.welsanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.welsanor.frsipacute.activities.CallScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.RestBackend;
import testsupport.TestFrsipAcuteApplication;
import welsanor.com.root.R;

/** An incoming call rings on the call screen's incoming view: swiping the answer button answers it, the decline button declines it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class IncomingCallTest {
    /**
     * JUnit makes a new instance per test, so every test has its own host, released in tearDown.
     */
    private final CallHost host = new CallHost();

    @After
    public void tearDown() {
        host.tearDown();
    }

    private CallScreenActivity ringing(RestBackend backend, Call[] call) {
        host.signIn(backend);
        call[0] = host.incoming("202");
        CallScreenActivity screen = host.awaitCallScreen();
        // These checks fail before any swipe, so a failure here points at the incoming view rather
        // than at the answer or decline path.
        assertEquals(Call.State.IncomingReceived, call[0].getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flCallOptions).getVisibility());
        assertEquals("202", ((TextView) screen.findViewById(R.id.tvIncomingNumber)).getText().toString());
        return screen;
    }

    @Test
    public void swipingTheAnswerButtonAnswersTheCallAndShowsItsControls() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            Call[] call = new Call[1];
            CallScreenActivity screen = ringing(backend, call);

            CallHost.swipe(screen.findViewById(R.id.sbAnswer), 2000);

            assertEquals(Call.State.StreamsRunning, call[0].getState());
            // isShown also needs every ancestor visible, so it proves the controls' layout
            // replaced the incoming one.
            assertTrue(screen.findViewById(R.id.flMute).isShown());
        }
    }

    @Test
    public void swipingTheDeclineButtonDeclinesTheCall() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            Call[] call = new Call[1];
            CallScreenActivity screen = ringing(backend, call);

            CallHost.swipe(screen.findViewById(R.id.sbDecline), 0);

            // Declining is checked three ways: the engine released the call, its log records
            // Declined, and the call screen closes itself.
            assertEquals(Call.State.Released, call[0].getState());
            assertEquals(Call.Status.Declined, call[0].getCallLog().getStatus());
            assertTrue(screen.isFinishing());
        }
    }
}
