package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.application.MessagingApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.setup.LoginContract;
import org.linphone.setup.LoginController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.RestBackend;
import testsupport.AndroidKeyStoreForTests;
import testsupport.SignIn;

/** Login job's refusal: a wrong PIN sent to the server gets its message shown, and the user stays signed out. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {

    private Application app;
    private RestBackend server;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreForTests.install();
        app = RuntimeEnvironment.getApplication();
        Profile.preferences = null;
        Profile.secureStore = null;
        NetworkManager2.instance = null;
        // A device has an ANDROID_ID (the login sends the device id made from it); Robolectric has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        server = new RestBackend();
        // The user accepted this server's certificate once: the answer CertificateTrustManager stores.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(server.certificate.getSerialNumber().toString(), true).apply();
        // As the app does at start: HTTPS trusts what CertificateTrustManager trusts.
        MessagingApplication.SslConfigurer.configureSsl(app);
    }

    @After
    public void tearDown() {
        SignIn.tearDown();
        server.close();
    }

    @Test
    public void wrongPinShowsServerMessageAndStaysSignedOut() throws Exception {
        AtomicReference<String> shownError = new AtomicReference<>();
        LoginContract.LoginView view = new LoginContract.LoginView() {
            @Override public void setPresenter(LoginContract.Presenter presenter) { }
            @Override public void showLoading(boolean show, String message) { }
            @Override public void onLoginSuccess(String username, String password, String domain, String address) {
                shownError.set("signed in");
            }
            @Override public void onLoginError(String message) {
                shownError.set(message);
            }
            @Override public void onTwoFactorRequired(String sipUsername, String sipDomain, String sipPassword,
                                                      boolean forceSipHost, String username, String password,
                                                      Long expiresIn) {
                shownError.set("two-factor");
            }
            @Override public void clearCredentials() { }
        };

        new LoginController(app, view, 0, false, false, false, null).login(" 201 ", "0000", server.address(), false);
        SignIn.idleUntil(() -> shownError.get() != null);

        assertEquals("Invalid extension or PIN", shownError.get());
        assertEquals(1, server.received.size());
        assertFalse(AppUtils.isLoggedIn(app));
        assertEquals("", Profile.getUsername(app));
        assertEquals("", Profile.getPassword(app));
    }
}
