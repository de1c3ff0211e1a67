package com.welsanor.frsipacute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.welsanor.frsipacute.login.LoginActivity;
import com.welsanor.frsiplibrary.profile.Profile;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import unnamed.NetworkManager;
import welsanor.com.root.R;

/**
 * The app's start (the README's): launcher, login screen, the stand-in's user signs in and lands on the
 * main screen with its tabs and the account the stand-in named; the app's event dispatcher connects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class SignInThroughLoginScreenTest {
    private RestBackend backend;

    @After
    public void tearDown() {
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void signsInFromTheLauncherAndShowsTheMainTabs() throws Exception {
        backend = new RestBackend();

        MainActivity main = SignIn.throughLoginScreen(backend, "201", "4711");

        assertEquals("Alice Adams", main.headerText.getText().toString());
        assertTrue(AppUtils.isLoggedIn(main));
        assertEquals(backend.users.get("201"), backend.tokens.get(NetworkManager.getInstance(main).getToken()));
        assertEquals("201", Profile.getUsername(main));
        assertEquals("4711", Profile.getPassword(main));
        assertEquals(backend.address(), Profile.getLoginServer(main));
        assertEquals("127.0.0.1", Profile.getHost(main));
        assertEquals(RestBackend.VERSION, AppUtils.getLastLoginServerVersion(main));
        assertEquals(FragmentsAvailable.SETTINGS, main.tabLayout.getTabAt(main.tabLayout.getTabCount() - 1).getTag());
        SignIn.idleUntil(() -> backend.events.connections("201") == 1);
        assertEquals(1, backend.events.connections("201"));
    }

    @Test
    public void anUnacceptedCertificateWithoutOverlayPermissionEndsTheSignInWithAnError() throws Exception {
        backend = new RestBackend();
        LoginActivity login = SignIn.toLoginScreen(backend);
        // A first sign-in: the user has never accepted the server's self-signed certificate, and the
        // app may not draw over other apps (Robolectric's Settings.canDrawOverlays is false), so it can't ask.
        PreferenceManager.getDefaultSharedPreferences(login).edit()
                .remove(backend.certificate.getSerialNumber().toString()).apply();

        SignIn.type(login, backend.address(), "201", "4711");
        String unreachable = login.getString(R.string.error_network_unreachable);
        SignIn.idleUntil(() -> unreachable.equals(shownMessage()));

        assertEquals(unreachable, shownMessage());
        for (Intent started; (started = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(login, MainActivity.class), started.getComponent());
        }
    }

    /** The message of the dialog on screen, or null. */
    private static String shownMessage() {
        Dialog shown = ShadowDialog.getLatestDialog();
        TextView message = shown == null || !shown.isShowing() ? null : shown.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
