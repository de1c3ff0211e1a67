package com.welsanor.settings.diagnose;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.welsanor.call.CallHost;
import com.welsanor.call.LinphoneManager;
import com.welsanor.frsipacute.services.FrsipAcuteService;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.util.XmppConnectionUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import standin.RestBackend;
import testsupport.Prosody;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import testsupport.Xmpp;
import welsanor.com.root.R;

/** Signed in with chat and calls, the diagnose button runs network, XMPP and SIP test call checks and uploads the report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class DiagnoseActivityTest {
    /**
     * One XMPP server serves the whole class, started with user 201 and password 4711, the same
     * pair the sign-in uses.
     */
    private static Prosody prosody;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per started service class name, so a service asked to start again gets
     * another onStartCommand, not a second instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private RestBackend backend;
    /**
     * The proxy properties as they were before the test; tearDown puts them back, because the run
     * overwrites them.
     */
    private final String proxyHost = System.getProperty("http.proxyHost");
    private final String proxyPort = System.getProperty("http.proxyPort");

    @BeforeClass
    public static void startXmpp() throws Exception {
        prosody = Prosody.start("127.0.0.1", Map.of("201", "4711"));
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        prosody.close();
    }

    @After
    public void tearDown() {
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        Xmpp.tearDown();
        new CallHost().tearDown();
        backend.close();
    }

    @Test
    public void aRunReportsNetworkXmppTheTestCallAndUploadsTheReport() throws Exception {
        DiagnoseActivity screen = signInAndRunDiagnose().get();

        String log = ((TextView) screen.findViewById(R.id.tvDiagnose)).getText().toString();
        // Each step text only has to appear somewhere in the log; their order is not checked.
        for (String step : new String[]{"Reachable via Wi-Fi.", "Connected", "Connection authenticated",
                "Acquired", "Registered", "StreamsRunning", "CallReleased", "Diagnose finished"}) {
            assertTrue(step + " in " + log, log.contains(step));
        }
        assertTrue(backend.received.toString(), reportReceived());
    }

    @Test
    public void theScreenClosedAfterARunNoLongerListensToTheCallEngine() throws Exception {
        ActivityController<DiagnoseActivity> controller = signInAndRunDiagnose();
        DiagnoseActivity screen = controller.get();
        // Waits until the screen is finishing with its diagnose button enabled again, then drives
        // it through pause, stop and destroy before checking the listener list.
        SignIn.idleUntil(() -> screen.isFinishing() && screen.findViewById(R.id.btnDiagnose).isEnabled());
        controller.pause().stop().destroy();

        assertFalse(LinphoneManager.listeners.contains(screen));
    }

    /** Signed in with chat and calls, opens the diagnose screen, runs it without logs and waits for the report upload. */
    private ActivityController<DiagnoseActivity> signInAndRunDiagnose() throws Exception {
        backend = new RestBackend();
        Prosody.useLoopback();
        // The app is pointed at the local server's port before sign-in, which is when the XMPP
        // connection is made.
        FrsipApplication.xmppPort = prosody.port;
        // Stores true under the server certificate's serial number in default preferences before
        // the connection starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(prosody.certificate.getSerialNumber().toString(), true).apply();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network; the first step checked in the log is "Reachable via
        // Wi-Fi.".
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SignIn.throughLoginScreen(backend, "201", "4711");
        SignIn.idleUntil(() -> {
            try {
                // Started services are run inside the wait, on each poll, since the app keeps
                // queuing start requests while it signs in.
                runStartedServices();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            return XmppConnectionUtils.getInstance(app).isConnected() && LinphoneManager.getCoreSafely() != null
                    && LinphoneManager.getCore().getDefaultProxyConfig() != null
                    && LinphoneManager.getCore().getDefaultProxyConfig().getState() == RegistrationState.Ok;
        });
        // The device info's outside web host is asked through a proxy on a closed loopback port: it is never reached.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket is closed after its port is read, so nothing listens on the proxy port
            // that is set.
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");

        ActivityController<DiagnoseActivity> controller = Robolectric.buildActivity(DiagnoseActivity.class).setup();
        controller.get().findViewById(R.id.btnDiagnose).performClick();
        // The diagnose button first asks whether to attach logs; the negative button runs without
        // them.
        SignIn.idleUntil(() -> "Attach Logs?".contentEquals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Keeps waiting, in rounds of SignIn.idleUntil, until the report POST is seen or 40 s have
        // passed. Past that the method returns anyway, and the callers' assertions report the
        // failure.
        long end = System.currentTimeMillis() + 40_000;
        while (!reportReceived() && System.currentTimeMillis() < end) {
            SignIn.idleUntil(this::reportReceived);
        }
        return controller;
    }

    private static void restore(String property, String value) {
        // System.setProperty rejects a null value, so a property that was unset before is cleared
        // instead.
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

    private boolean reportReceived() {
        return backend.received.contains("POST /RESTful/index.php/post/frsipacute/diagnosis/");
    }

    /** Runs the root and messaging services the app asked to start, one instance each, as the system does. */
    private void runStartedServices() throws ClassNotFoundException {
        // Only FrsipAcuteService and FrsipMessagingService subclasses are run; other start
        // requests are drained and dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            Class<? extends Service> kind = Class.forName(name).asSubclass(Service.class);
            if (kind == FrsipAcuteService.class || FrsipMessagingService.class.isAssignableFrom(kind)) {
                // started changes on each pass, so a final copy is made for the lambda to capture.
                Intent intent = started;
                // The start id is the map's size after any new entry: the first service started
                // gets 1, and a second new service gets 2.
                services.computeIfAbsent(name, k -> Robolectric.buildService(kind, intent).create())
                        .withIntent(started).startCommand(0, services.size());
            }
        }
    }
}
