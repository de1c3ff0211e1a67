package com.welsanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.TestFrsipAcuteApplication;

/** Placing a call: the account registers, a dialed number becomes a call in the engine's list, and listeners hear its states. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class PlaceCallTest {

    @After
    public void dropEngine() {
        LinphoneManager.destroyInstance();
        LinphoneManager.instance = null;
        LinphoneManager.destroyed = false;
        LinphoneManager.listeners.clear();
    }

    @Test
    public void aDialedNumberBecomesACallThatListenersFollowUntilMediaRuns() {
        FrsipApplication app = (FrsipApplication) RuntimeEnvironment.getApplication();
        LinphoneManager manager = LinphoneManager.createInstance(app, null, null);
        ProxyConfig account = manager.addAccount("alice", "secret", "pbx.test", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegistrationState.Ok, account.getState());

        List<Call.State> heard = new ArrayList<>();
        LinphoneManager.addListener((CoreListeners.CallStateListener) (call, state, message) -> heard.add(state));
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
        assertEquals(Call.State.OutgoingInit, heard.get(0));
        assertEquals(Call.State.StreamsRunning, heard.get(heard.size() - 1));
    }
}
