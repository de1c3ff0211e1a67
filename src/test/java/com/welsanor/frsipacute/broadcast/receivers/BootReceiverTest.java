/*
 * Calls BootReceiver.onReceive directly, or sends real broadcasts, and reads the service starts
 * recorded by the application's shadow. Auto start and messaging are switched through AppUtils,
 * and sign-in through NetworkManager's token, so each case is set up in the app's own stored
 * settings. The first test feeds three boots and needs the start queue to stay empty after the
 * first two. The last test signs in through the login screen and clears the queue. It then checks
 * that both a boot and a doze exit reach FrsipAcuteService, and that the manifest declares one
 * receiver for A2DP connection changes.
 */
package com.welsanor.frsipacute.broadcast.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.welsanor.frsipacute.messaging.MessagingService;
import com.welsanor.frsipacute.services.FrsipAcuteService;
import com.welsanor.messaging.services.FrsipMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.bluetooth.BluetoothA2dp;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;

import com.welsanor.broadcast.receivers.BluetoothHeadsetActionReceiver;

import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.RestBackend;
import testsupport.AndroidKeyStoreForTests;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import unnamed.NetworkManager;

/** Boot start: after the device boots, the app's services come up only when auto start is on and the user is signed in. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /**
     * The boot intent carries only ACTION_BOOT_COMPLETED, with no extras and no target, so the
     * same one serves direct calls and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

    @Before
    public void setUp() {
        // Runs before each test, ahead of any token that NetworkManager stores.
        AndroidKeyStoreForTests.install();
    }

    @Test
    public void bootStartsTheSipServiceOnlyWithAutoStartOnAndSignedIn() {
        NetworkManager network = new NetworkManager(app);
        network.setToken("token-1");
        new BootReceiver().onReceive(app, boot);            // signed in, auto start off
        AppUtils.setAutoStart(app, true);
        network.clearToken();
        new BootReceiver().onReceive(app, boot);            // auto start on, signed out
        // This single check covers both earlier boots, because the shadow queues every start from
        // either of them.
        assertNull(shadowOf(app).getNextStartedService());

        network.setToken("token-1");
        // Signed in and auto start on: the only combination expected to start anything.
        new BootReceiver().onReceive(app, boot);
        assertEquals(FrsipAcuteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService()); // messaging off: no messaging login
    }

    @Test
    public void bootWithMessagingEnabledAlsoLogsMessagingIn() {
        AppUtils.setAutoStart(app, true);
        AppUtils.setMessagingEnabled(app, true);
        new NetworkManager(app).setToken("token-1");

        new BootReceiver().onReceive(app, boot);

        assertEquals(FrsipAcuteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The starts are read in queue order: the SIP service first, then the messaging login.
        Intent login = shadowOf(app).getNextStartedService();
        assertEquals(MessagingService.class.getName(), login.getComponent().getClassName());
        // The ACTION_LOGIN action, not just the class, shows that this start is the messaging
        // login.
        assertEquals(FrsipMessagingService.ACTION_LOGIN, login.getAction());
    }

    /** Signed in with auto start: the system's boot and doze-exit broadcasts bring the SIP service up; the headset receiver hears A2DP changes. */
    @Test
    @Config(application = TestFrsipAcuteApplication.class)
    public void bootAndDozeExitStartTheSipServiceAndTheHeadsetReceiverIsDeclared() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            SignIn.throughLoginScreen(backend, "201", "4711");
            AppUtils.setAutoStart(app, true);
            // Drops the services that signing in itself started, so the checks below count only
            // what the broadcasts start.
            shadowOf(app).clearStartedServices();

            app.sendBroadcast(boot);
            // sendBroadcast delivers on the main looper. Idling through five seconds of looper
            // time lets the receivers run, along with anything they post with a delay up to that
            // long.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            assertEquals(FrsipAcuteService.class.getName(), sipServiceStarted());

            // The power manager's shadow reports the device as not idle when the idle-mode change
            // arrives, which makes this broadcast an exit from doze.
            shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(false);
            app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            assertEquals(FrsipAcuteService.class.getName(), sipServiceStarted());

            List<String> receivers = new ArrayList<>();
            // setPackage limits the query to this app's own receivers, and the list must hold
            // exactly one name.
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(
                    new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).setPackage(app.getPackageName()), 0)) {
                receivers.add(info.activityInfo.name);
            }
            assertEquals(List.of(BluetoothHeadsetActionReceiver.class.getName()), receivers);
        } finally {
            SignIn.tearDown();
        }
    }

    /**
     * Drains the whole start queue and returns FrsipAcuteService's class name if any start in it
     * named that service, or null otherwise. For example, a queue of [MessagingService,
     * FrsipAcuteService] gives the SIP service's name. Because the queue is emptied, the next call
     * sees only starts made after this one.
     */
    private String sipServiceStarted() {
        String found = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            found = FrsipAcuteService.class.getName().equals(name) ? name : found;
        }
        return found;
    }
}
