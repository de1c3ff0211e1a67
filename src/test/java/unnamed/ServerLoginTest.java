/*
 * Drives the real login screens against a RestBackend that holds the users and records every
 * request it receives. Each screen is found through SignIn.nextStarted, then built with
 * Robolectric from the intent the app started. The cases are a refused PIN followed by the right
 * one, two-factor login with the mailed code, and a remembered profile that refills the form after
 * sign-out. They also cover the forgot-password request and a password change demanded at sign-in,
 * whose new value the saved profile carries into the next login. Results between activities are
 * handed over by hand with receiveResult.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.login.ChangePasswordActivity;
import com.welsanor.frsipacute.login.ForgotPasswordActivity;
import com.welsanor.frsipacute.login.LoginActivity;
import com.welsanor.frsipacute.login.profile.ProfilesActivity;
import com.welsanor.frsiplibrary.activities.profile.ProfileView;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.RootApplication;
import org.linphone.setup.AbstractLoginFragment;
import org.linphone.setup.RootTwoFactorAuthenticationActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.Consumer;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import welsanor.com.root.R;

/**
 * Login jobs from the launcher against the REST stand-in: a wrong PIN then the right one, the
 * two-factor code, a saved profile, the forgot-password mail and the password change the server asks
 * for at sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class ServerLoginTest {

    private Application app;
    private RestBackend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new backend per test; tearDown closes it after SignIn.tearDown.
        backend = new RestBackend();
        // Sign-out turns push-to-talk on (RootApplication.signOut): at the next sign-in the system
        // hands back its service's binder too.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PushToTalkService.class),
                new ComponentName(app, PushToTalkService.class), new PushToTalkService().binder);
    }

    @After
    public void tearDown() {
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void wrongPinIsRefusedThenTheRightOneSignsIn() {
        LoginActivity login = SignIn.toLoginScreen(backend);
        // Enters the server address, extension and PIN, then submits; the backend refuses PIN
        // 0000, as the dialog text below shows.
        SignIn.type(login, backend.address(), "201", "0000");
        AbstractLoginFragment form = form(login);
        // The dialog only exists once the refusal has come back, so the test idles until the
        // fragment holds it.
        SignIn.idleUntil(() -> form.errorDialog != null);

        assertEquals("Invalid extension or PIN", shadowOf(form.errorDialog).getMessage());
        assertFalse(AppUtils.isLoggedIn(app));
        // The dialog is dismissed first, so the second submit starts from a usable form.
        form.errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SignIn.type(login, backend.address(), "201", "4711");
        // nextStarted can return null, as the last test relies on. The backend's received requests
        // serve as the failure message, so a failing run shows what the app sent.
        Intent main = SignIn.nextStarted(login, MainActivity.class);

        assertNotNull(backend.received.toString(), main);
        assertTrue(AppUtils.isLoggedIn(app));
        // The PIN the user typed is stored as the profile's password.
        assertEquals("4711", Profile.getPassword(app));
    }

    @Test
    public void twoFactorCodeMailedToTheUserSignsIn() throws Exception {
        // Nothing before the code: only the mailed code is typed.
        signInWithTheMailedCode(code -> { });
    }

    @Test
    public void verifyWithNoCodeLeavesTheCodeScreenUsableAndTheMailedCodeThenSignsIn() throws Exception {
        signInWithTheMailedCode(code -> {
            // Verify with the code field empty must hide the loading overlay again and keep the
            // button enabled, so the real code can still be entered.
            code.twoFAVerifyButton.performClick();
            // Runs what the click posted to the main looper before the views are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, code.mRelativeLayoutLoading.getVisibility());
            assertTrue(code.twoFAVerifyButton.isEnabled());
        });
    }

    /**
     * Signs in as a user with two-factor login: on the code screen the user first does what {@code first}
     * does, then types the code the server mailed and taps Verify.
     */
    private void signInWithTheMailedCode(Consumer<RootTwoFactorAuthenticationActivity> first) throws Exception {
        // The backend's user for extension 201 is switched to two-factor before the login.
        RestBackend.User alice = backend.users.get("201");
        alice.twoFactor = true;
        // The user allows what the login screen's prompts ask for (left unanswered, they hold the
        // screen's result queue).
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        LoginActivity login = SignIn.toLoginScreen(backend);
        SignIn.type(login, backend.address(), "201", "4711");
        // Login must hand off to the code screen and not to MainActivity, and the user must not be
        // logged in yet.
        Intent codeAsked = SignIn.nextStarted(login, RootTwoFactorAuthenticationActivity.class);
        assertNotNull(backend.received.toString(), codeAsked);
        assertFalse(AppUtils.isLoggedIn(app));

        // Built from the started intent, so it gets whatever extras the login screen put on it.
        RootTwoFactorAuthenticationActivity code =
                Robolectric.buildActivity(RootTwoFactorAuthenticationActivity.class, codeAsked).setup().get();
        first.accept(code);
        // The code the backend holds as mailed to this user.
        code.editTextTwoFACode.setText(alice.mailedCode);
        code.twoFAVerifyButton.performClick();
        // The code screen finishes after a good verify. Its result intent is then given to the
        // login screen, as the system would deliver it.
        SignIn.idleUntil(code::isFinishing);
        shadowOf(login).receiveResult(codeAsked, Activity.RESULT_OK, shadowOf(code).getResultIntent());

        // Only after receiving that result does the login screen go on to MainActivity.
        assertNotNull(SignIn.nextStarted(login, MainActivity.class));
        assertTrue(AppUtils.isLoggedIn(app));
        assertEquals("Alice Adams", Profile.getFullName(app));
    }

    @Test
    public void savedProfileFillsTheLoginFormAfterSignOut() {
        LoginActivity login = SignIn.toLoginScreen(backend);
        // Both boxes are ticked, so the saved profile keeps the extension and the PIN.
        rememberLoginAndPin(login);
        SignIn.type(login, backend.address(), "201", "4711");
        assertNotNull(SignIn.nextStarted(login, MainActivity.class));
        ((RootApplication) app).signOutAutomatically();

        // Sign-out starts the login screen again; that intent is built into a new activity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, SignIn.nextStarted(login, LoginActivity.class))
                .setup().get();
        EditText extension = again.findViewById(R.id.setup_username);
        // The field is cleared, so the later check proves the profile pick filled it.
        extension.setText("");
        again.findViewById(R.id.select_from_profile).performClick();
        Intent pick = SignIn.nextStarted(again, ProfilesActivity.class);
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, pick).setup().get();
        RecyclerView list = profiles.findViewById(R.id.recyclerView);
        // Profile rows are bound asynchronously, so the test waits until a ProfileView is present.
        SignIn.idleUntil(() -> firstProfileRow(list) != null);
        firstProfileRow(list).performClick();
        SignIn.idleUntil(profiles::isFinishing);
        // The result comes back across processes, as a parcel.
        Parcel parcel = Parcel.obtain();
        shadowOf(profiles).getResultIntent().writeToParcel(parcel, 0);
        // Rewinds to the start, otherwise createFromParcel would read from the end of what was
        // written.
        parcel.setDataPosition(0);
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, Intent.CREATOR.createFromParcel(parcel));

        assertEquals("201", extension.getText().toString());
        assertEquals("4711", ((EditText) again.findViewById(R.id.setup_password)).getText().toString());
        // Submits with the restored values, without typing anything.
        again.findViewById(R.id.setup_apply).performClick();
        assertNotNull(backend.received.toString(), SignIn.nextStarted(again, MainActivity.class));
    }

    @Test
    public void forgotPasswordMailsAResetLink() {
        LoginActivity login = SignIn.toLoginScreen(backend);
        ((EditText) login.findViewById(R.id.setup_domain)).setText(backend.address());
        // The link is checked after the server address has been entered.
        View link = login.findViewById(R.id.tv_forgot_password);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                SignIn.nextStarted(login, ForgotPasswordActivity.class)).setup().get();
        ((TextInputLayout) forgot.findViewById(R.id.til_user_id)).getEditText().setText("201");
        ((TextInputLayout) forgot.findViewById(R.id.til_email)).getEditText().setText("alice@example.test");
        forgot.findViewById(R.id.btnOk).performClick();
        View sent = forgot.findViewById(R.id.success_view);
        // The success view appears once the backend has answered.
        SignIn.idleUntil(() -> sent.getVisibility() == View.VISIBLE);

        assertTrue(backend.received.toString(), backend.users.get("201").resetMailed);
        // The success text must name the address that was entered.
        assertTrue(((TextView) forgot.findViewById(R.id.tv_successMessage)).getText().toString()
                .contains("alice@example.test"));
    }

    @Test
    public void passwordChangeAskedAtSignInTakesTheNewPasswordToTheNextSignIn() {
        // The backend marks this user as needing a password change at sign-in.
        backend.users.get("201").changePasswordActive = true;
        LoginActivity login = SignIn.toLoginScreen(backend);
        rememberLoginAndPin(login);
        SignIn.type(login, backend.address(), "201", "4711");
        // MainActivity is built and set up; the change-password screen is then looked for among
        // the activities started after that.
        Robolectric.buildActivity(MainActivity.class, SignIn.nextStarted(login, MainActivity.class)).setup();

        Intent asked = SignIn.nextStarted(login, ChangePasswordActivity.class);
        assertNotNull(asked);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, asked).setup().get();
        // The back button is hidden, so the user cannot leave this screen without changing the
        // password.
        assertEquals(View.GONE, change.backButton.getVisibility());
        change.textInputLayoutCurrentPassword.getEditText().setText("4711");
        change.textInputLayoutNewPassword.getEditText().setText("Spring2024Pass");
        change.textInputLayoutVerifyPassword.getEditText().setText("Spring2024Pass");
        change.btnOk.performClick();
        // After a successful change the app signs out and starts the login screen.
        Intent signedOut = SignIn.nextStarted(change, LoginActivity.class);

        assertNotNull(backend.received.toString(), signedOut);
        // The backend now holds the new password as this user's PIN.
        assertEquals("Spring2024Pass", backend.users.get("201").pin);
        assertFalse(AppUtils.isLoggedIn(app));
        // The saved profile took the new password: signing in again needs no typing.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, signedOut).setup().get();
        // The form is filled asynchronously from the saved profile, so the test waits for the new
        // password to appear.
        SignIn.idleUntil(() -> "Spring2024Pass".equals(
                ((EditText) again.findViewById(R.id.setup_password)).getText().toString()));
        again.findViewById(R.id.setup_apply).performClick();
        Intent main = SignIn.nextStarted(again, MainActivity.class);
        assertNotNull(backend.received.toString(), main);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // The second sign-in uses the new password and must not ask for another change, so no such
        // screen is started.
        assertNull(SignIn.nextStarted(again, ChangePasswordActivity.class));
    }

    private static AbstractLoginFragment form(LoginActivity login) {
        // The login form is the fragment in fragmentContainer.
        return (AbstractLoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static void rememberLoginAndPin(LoginActivity login) {
        ((CompoundButton) login.findViewById(R.id.remember_me)).setChecked(true);
        ((CompoundButton) login.findViewById(R.id.remember_my_password)).setChecked(true);
    }

    /**
     * Looks through the direct children of the rows in view for a ProfileView. It returns null
     * while no such row is bound, which idleUntil polls for.
     */
    private static View firstProfileRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof ProfileView) {
                    return row.getChildAt(j);
                }
            }
        }
        return null;
    }
}
