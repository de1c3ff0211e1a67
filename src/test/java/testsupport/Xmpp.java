package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.util.XmppConnectionUtils;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.RestBackend;

/** Signing in with chat over the live XMPP server, and the other users as plain Smack clients. */
public final class Xmpp {
    private Xmpp() {
    }

    /**
     * Signs in through the login screen (the stand-in's answer turns messaging on), runs the messaging service that the sign-in starts, as Android would, and waits until the
     * app is logged in to the XMPP server.
     */
    public static MainActivity signIn(RestBackend backend, Prosody prosody, String extension, String pin)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Prosody.useLoopback();
        FrsipApplication.xmppPort = prosody.port;
        // The user accepted the chat server's certificate, as the app's trust manager stores it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(prosody.certificate.getSerialNumber().toString(), true).apply();
        MainActivity main = SignIn.throughLoginScreen(backend, extension, pin);
        runStartedServices(FrsipMessagingService.class);
        SignIn.idleUntil(() -> XmppConnectionUtils.getInstance(app).isConnected());
        if (!XmppConnectionUtils.getInstance(app).isConnected()) {
            throw new AssertionError("not connected to XMPP: " + XmppConnectionUtils.getInstance(app).getConnectionState());
        }
        return main;
    }

    /** Runs the services of these kinds that the app asked Android to start, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Class<? extends Service> kind) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (kind.isAssignableFrom(service)) {
                Robolectric.buildService((Class<Service>) service, started).create().startCommand(0, 1);
            }
        }
    }

    /** Another user's plain Smack client, logged in. */
    public static XMPPTCPConnection peer(Prosody prosody, String user, String password) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password).setXmppDomain(prosody.domain)
                .setHost("127.0.0.1").setPort(prosody.port).setResource("peer")
                .setCustomX509TrustManager(prosody.trustManager()).build());
        connection.connect().login();
        return connection;
    }

    /** Leaves the XMPP server: the app's connection is dropped, so the next test signs in anew. */
    public static void tearDown() {
        XmppConnectionUtils.getInstance(RuntimeEnvironment.getApplication()).resetConnection();
        // The messages already received are handled before the next test's application starts.
        long end = System.currentTimeMillis() + 500;
        SignIn.idleUntil(() -> System.currentTimeMillis() > end);
        SignIn.tearDown();
    }
}
