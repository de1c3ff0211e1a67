/*
 * Places an outgoing call on a call engine created directly, without the sign-in screens, and then
 * opens the call screen. It then taps the mute control and expects the mute icon's colour filter
 * to change. After each test the engine's static singleton state is reset, so the next test builds
 * a fresh engine.
 */
package com.welsanor.call;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.widget.ImageView;

import com.welsanor.frsipacute.activities.CallScreenActivity;
import com.welsanor.frsipacute.call.CallService;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.SignedInProfile;
import testsupport.TestFrsipAcuteApplication;
import welsanor.com.root.R;

/** The call screen of a placed call: its controls show, and they take the tints that mark their states. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class CallScreenTest {

    @After
    public void dropEngine() {
        // The engine is a static singleton, so its instance, destroyed flag and listener list are
        // all reset here. Otherwise a later test would reuse this test's engine.
        LinphoneManager.destroyInstance();
        LinphoneManager.instance = null;
        LinphoneManager.destroyed = false;
        LinphoneManager.listeners.clear();
    }

    @Test
    public void theCallScreenOpensAndMutingTintsTheMuteIcon() {
        FrsipApplication app = (FrsipApplication) SignedInProfile.alice();
        // The engine is created over the signed-in application, and an account on the test host is
        // added before dialling.
        LinphoneManager manager = LinphoneManager.createInstance(app, null, null);
        manager.addAccount("alice", "secret", "pbx.test", true);
        // The target supplies the displayed name, the server and the number dialled.
        manager.makeCall(new LinphoneManager.SipTarget() {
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
        // Running the main looper lets work posted by makeCall finish before the screen exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen binds the call service; the system hands back the binder the service returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class),
                Robolectric.buildService(CallService.class).create().get().onBind(null));

        // setup takes the activity through create, start and resume.
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView mute = screen.findViewById(R.id.ivMute);
        assertNotNull(mute.getDrawable());
        // The filter is recorded before the tap, so the test checks that it changes rather than
        // what colour it becomes.
        ColorFilter before = mute.getDrawable().getColorFilter();
        screen.findViewById(R.id.flMute).performClick();
        // Running the looper lets the click's posted work update the icon.
        shadowOf(Looper.getMainLooper()).idle();

        // The filters are compared with equals, so a tap that leaves the same filter fails the
        // test.
        assertNotEquals(before, mute.getDrawable().getColorFilter());
    }
}
