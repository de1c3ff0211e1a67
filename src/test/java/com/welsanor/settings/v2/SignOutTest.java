/*
 * Covers the ways a signed-in user is sent back to the login screen, each test against a fresh
 * RestBackend whose token map and request log show what the app did. A test signs in through
 * SignIn, changes the backend (adding a second token for user 201, clearing every token, or
 * pushing a command over the events channel), then sets off sign-out and reads the LoginActivity
 * intent main started. Each test ends by checking that AppUtils.isLoggedIn is false, and some also
 * check a toast, an intent extra, the token map or the stored profiles. tapSignOut serves the
 * three tests that use the button and returns its confirm dialog.
 */
package com.welsanor.settings.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.login.LoginActivity;
import com.welsanor.frsiplibrary.jobservices.RefreshTokenWorker;
import com.welsanor.frsiplibrary.profile.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import welsanor.com.root.R;

/**
 * Signing out, signed in from the launcher against the REST stand-in: the Settings button (this
 * device or all of them), the automatic sign-out when the server no longer takes the session, and the
 * server's remote wipe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class SignOutTest {

    private Application app;
    private RestBackend backend;
    /**
     * The backend's record for 201; each token mapped to it is one of that user's sessions.
     */
    private RestBackend.User alice;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new RestBackend();
        alice = backend.users.get("201");
    }

    @After
    public void tearDown() {
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void signOutEndsThisDevicesSessionAndOpensTheLoginScreen() {
        MainActivity main = SignIn.throughLoginScreen(backend, "201", "4711");
        // A second token for the same user stands for another device; signing out of this device
        // alone must leave it.
        backend.tokens.put("token-of-alices-tablet", alice);

        tapSignOut(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = SignIn.nextStarted(main, LoginActivity.class);

        assertNotNull(backend.received.toString(), login);
        assertTrue(login.getBooleanExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_OUT", false));
        assertTrue(backend.received.contains("POST /RESTful/index.php/post/frsipacute/device/logout"));
        // The tablet's token is kept and is the only one left, so this device's token was removed.
        assertEquals(alice, backend.tokens.get("token-of-alices-tablet"));
        assertEquals(1, backend.tokens.size());
        assertFalse(AppUtils.isLoggedIn(app));
    }

    @Test
    public void signOutOfAllDevicesEndsEverySession() {
        MainActivity main = SignIn.throughLoginScreen(backend, "201", "4711");
        backend.tokens.put("token-of-alices-tablet", alice);

        AlertDialog ask = tapSignOut(main);
        ((CheckBox) ask.findViewById(R.id.cbSignoutFromAllDevices)).setChecked(true);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertNotNull(backend.received.toString(), SignIn.nextStarted(main, LoginActivity.class));
        // No token maps to alice any more, the tablet's included.
        assertFalse(backend.tokens.containsValue(alice));
        assertFalse(AppUtils.isLoggedIn(app));
    }

    @Test
    public void refusedTokenRefreshSignsOutToTheLoginScreen() {
        // The system names the app's process after its package (Robolectric leaves the name unset);
        // WorkManager runs work only in that process.
        app.getApplicationInfo().processName = app.getPackageName();
        MainActivity main = SignIn.throughLoginScreen(backend, "201", "4711");
        // With no tokens, the backend no longer takes this session.
        backend.tokens.clear();

        // The 24 h refresh falls due: WorkManager runs the app's worker.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(RefreshTokenWorker.class));

        assertNotNull(backend.received.toString(), SignIn.nextStarted(main, LoginActivity.class));
        // The expired-token toast must be shown as the app signs out.
        assertEquals(app.getString(R.string.token_has_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isLoggedIn(app));
    }

    @Test
    public void expiredSessionAnsweredToSignOutOfAllDevicesStillSignsOut() {
        MainActivity main = SignIn.throughLoginScreen(backend, "201", "4711");
        // Clearing the tokens makes the all-devices request meet an expired session; the app must
        // still sign out and show token_has_expired.
        backend.tokens.clear();

        AlertDialog ask = tapSignOut(main);
        ((CheckBox) ask.findViewById(R.id.cbSignoutFromAllDevices)).setChecked(true);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertNotNull(backend.received.toString(), SignIn.nextStarted(main, LoginActivity.class));
        assertEquals(app.getString(R.string.token_has_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isLoggedIn(app));
    }

    @Test
    public void remoteWipeErasesTheSavedLoginAndOpensAnEmptyLoginScreen() {
        LoginActivity login = SignIn.toLoginScreen(backend);
        ((CompoundButton) login.findViewById(R.id.remember_me)).setChecked(true);
        ((CompoundButton) login.findViewById(R.id.remember_my_password)).setChecked(true);
        SignIn.type(login, backend.address(), "201", "4711");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, SignIn.nextStarted(login, MainActivity.class))
                .setup().get();
        // Waits until the app holds an events connection, since the wipe command is delivered over
        // it.
        SignIn.idleUntil(() -> backend.events.connections("201") > 0);

        // AppLogoutWipe with an empty payload is the remote wipe command.
        backend.events.command("201", "AppLogoutWipe", "");
        Intent wiped = SignIn.nextStarted(main, LoginActivity.class);

        assertNotNull(backend.received.toString(), wiped);
        // The remote_wipe extra is what the login screen shows its wipe dialog on.
        assertTrue(wiped.getBooleanExtra("remote_wipe", false));
        assertFalse(AppUtils.isLoggedIn(app));
        assertFalse(backend.tokens.containsValue(alice));
        // No stored profile for extension 201 may remain.
        assertTrue(DatabaseHandler.Companion.getInstance(app).getAllProfiles().stream()
                .noneMatch(profile -> "201".equals(profile.getExtension())));
        LoginActivity after = Robolectric.buildActivity(LoginActivity.class, wiped).setup().get();
        assertTrue(after.wipeDialog.isShowing());
        // Username and password fields must be empty though both remember options were on.
        assertEquals("", ((EditText) after.findViewById(R.id.setup_username)).getText().toString());
        assertEquals("", ((EditText) after.findViewById(R.id.setup_password)).getText().toString());
    }

    /** Opens the Settings tab and taps Sign out: the dialog that asks about the other devices. */
    private static AlertDialog tapSignOut(MainActivity main) {
        SignIn.tapTab(main, FragmentsAvailable.SETTINGS);
        main.findViewById(R.id.btn_SignOut).performClick();
        // Idled so the confirm dialog is shown; it is a platform AlertDialog read through
        // ShadowAlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
