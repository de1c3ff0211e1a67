package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.application.MessagingApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.setup.LoginContract;
import org.linphone.setup.LoginController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import testsupport.AndroidKeyStoreForTests;
import testsupport.LoopbackHttpsServer;

/** Login job: extension and PIN go to the server over HTTPS; a success stores the app token and the profile, a wrong PIN leaves the user signed out. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {

    private Application app;
    private LoopbackHttpsServer server;
    private SSLSocketFactory platformSockets;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreForTests.install();
        app = RuntimeEnvironment.getApplication();
        Profile.preferences = null;
        Profile.secureStore = null;
        NetworkManager2.instance = null;
        // A device has an ANDROID_ID (the login sends the device id made from it); Robolectric has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        server = new LoopbackHttpsServer();
        // The user accepted this server's certificate once: the answer CertificateTrustManager stores.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(server.certificate.getSerialNumber().toString(), true).apply();
        // As the app does at start: HTTPS trusts what CertificateTrustManager trusts.
        platformSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        MessagingApplication.SslConfigurer.configureSsl(app);
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSockets);
        if (NetworkManager2.instance != null) {
            NetworkManager2.instance.requestQueue.stop();
        }
        NetworkManager2.instance = null;
        server.close();
    }

    @Test
    public void signsInAndKeepsTokenAndProfile() throws Exception {
        server.answer(200, new JSONObject().put("success", true).put("token", "app-token-1")
                .put("sipUsername", "201").put("sipPassword", "sip-secret").put("address", "sip.example.test")
                .put("fullname", "Alice Doe").put("version", "5.4.2").toString());
        AtomicReference<String[]> signedIn = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();

        ServerLogin.loginWithoutFallback(app, server.address(), "201", "4711", false, false, false,
                new ServerLogin.TwoFactorListener() {
                    @Override
                    public void onLoginError(String errorMsg) {
                        error.set(errorMsg);
                    }

                    @Override
                    public void onLoginSuccess(String sipUsername, String sipPassword, String addressResult) {
                        signedIn.set(new String[]{sipUsername, sipPassword, addressResult});
                    }

                    @Override
                    public void onTwoFactorRequired(String username, String password, String address, boolean isQrCode,
                                                    String email, String registrationId, Long expiryTime) {
                        error.set("two-factor");
                    }
                });
        idleUntil(() -> signedIn.get() != null || error.get() != null);

        assertNull(error.get());
        assertEquals("201", signedIn.get()[0]);
        assertEquals("sip-secret", signedIn.get()[1]);
        assertEquals("sip.example.test", signedIn.get()[2]);
        LoopbackHttpsServer.Received request = server.requests.get(0);
        assertEquals("POST", request.method);
        assertEquals("/RESTful/index.php/post/frsipacute/device/login", request.path);
        assertNotNull(request.headers.getFirst("User-Agent"));
        assertNull(request.headers.getFirst("X-frSIP-App-Token"));
        assertTrue(request.body, request.body.contains("username=201&"));
        assertTrue(request.body, request.body.contains("device=Android&"));
        assertTrue(AppUtils.isLoggedIn(app));
        assertEquals("app-token-1", NetworkManager2.getInstance(app).getToken());
        assertEquals("201", Profile.getUsername(app));
        assertEquals("4711", Profile.getPassword(app));
        assertEquals(server.address(), Profile.getAddress(app));
        assertEquals(server.address(), Profile.getLoginServer(app));
        assertEquals("127.0.0.1", Profile.getHost(app));
        assertEquals(Integer.parseInt(server.address().substring("127.0.0.1:".length())), Profile.getPort(app));
        assertEquals("Alice Doe", Profile.getFullName(app));
        assertEquals("5.4.2", AppUtils.getLastLoginServerVersion(app));
    }

    @Test
    public void wrongPinShowsServerMessageAndStaysSignedOut() throws Exception {
        server.answer(200, new JSONObject().put("success", false).put("message", "Wrong PIN").toString());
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
        idleUntil(() -> shownError.get() != null);

        assertEquals("Wrong PIN", shownError.get());
        assertEquals(1, server.requests.size());
        assertFalse(AppUtils.isLoggedIn(app));
        assertEquals("", Profile.getUsername(app));
        assertEquals("", Profile.getPassword(app));
    }

    /** Runs the main looper until done holds, while Volley's network thread talks to the server (10 s at most). */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
