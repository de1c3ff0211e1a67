package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;


import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.login.LoginActivity;
import com.welsanor.frsipacute.services.FrsipAcuteService;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.application.MessagingApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.setup.AbstractLoginFragment;
import org.linphone.setup.LoginContract;
import org.linphone.setup.LoginController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import testsupport.AndroidKeyStoreForTests;
import testsupport.LoopbackHttpsServer;
import testsupport.TestFrsipAcuteApplication;
import welsanor.com.root.R;

/** Login job: server, extension and PIN typed on the login screen go to the server over HTTPS; a success stores the app token and the profile and opens the main screen, a wrong PIN leaves the user signed out. */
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
        platformSockets = (SSLSocketFactory) SSLSocketFactory.getDefault();
        MessagingApplication.SslConfigurer.configureSsl(app);
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSockets);
        if (NetworkManager2.instance != null) {
            NetworkManager2.instance.requestQueue.stop();
        }
        NetworkManager2.instance = null;
        server.close();
    }

    @Test
    @Config(application = TestFrsipAcuteApplication.class)
    public void signsInFromTheLoginScreenAndOpensTheMainScreen() throws Exception {
        server.answer(200, new JSONObject().put("success", true).put("token", "app-token-1")
                .put("sipUsername", "201").put("sipPassword", "sip-secret").put("address", "sip.example.test")
                .put("fullname", "Alice Doe").put("version", "5.4.2").toString());
        // Robolectric does not run the manifest's androidx.startup provider, which starts WorkManager on a device.
        Configuration work = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work, new WorkManagerTaskExecutor(work.getTaskExecutor()), true));
        // Signed in, the app binds its call service; the system hands back the binder the service returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FrsipAcuteService.class),
                new FrsipAcuteService().binder);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen.findViewById(R.id.btnSignInManually).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) screen.findViewById(R.id.setup_domain)).setText(server.address());
        ((EditText) screen.findViewById(R.id.setup_username)).setText("201");
        ((EditText) screen.findViewById(R.id.setup_password)).setText("4711");
        Button login = screen.findViewById(R.id.setup_apply);
        assertTrue(login.isEnabled());
        login.performClick();
        AbstractLoginFragment form = (AbstractLoginFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        // The screen also starts the permission prompts; the main screen is looked for among all it starts.
        AtomicReference<Intent> next = new AtomicReference<>();
        idleUntil(() -> {
            for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null
                        && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                    next.set(started);
                }
            }
            return next.get() != null || form.errorDialog != null;
        });

        assertNull(form.errorDialog == null ? null : shadowOf(form.errorDialog).getMessage());
        assertNotNull(next.get());
        assertTrue(next.get().getBooleanExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_IN", false));
        assertTrue(screen.isFinishing());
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
