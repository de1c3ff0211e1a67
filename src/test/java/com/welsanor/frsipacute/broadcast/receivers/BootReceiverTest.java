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

import testsupport.AndroidKeyStoreForTests;
import unnamed.AppUtils;
import unnamed.NetworkManager2;

/** Boot start: after the device boots, the app's services come up only when auto start is on and the user is signed in. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

    @Before
    public void setUp() {
        AndroidKeyStoreForTests.install();
    }

    @Test
    public void bootStartsTheSipServiceOnlyWithAutoStartOnAndSignedIn() {
        NetworkManager2 network = new NetworkManager2(app);
        network.setToken("token-1");
        new BootReceiver().onReceive(app, boot);            // signed in, auto start off
        AppUtils.setAutoStart(app, true);
        network.clearToken();
        new BootReceiver().onReceive(app, boot);            // auto start on, signed out
        assertNull(shadowOf(app).getNextStartedService());

        network.setToken("token-1");
        new BootReceiver().onReceive(app, boot);
        assertEquals(FrsipAcuteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService()); // messaging off: no messaging login
    }

    @Test
    public void bootWithMessagingEnabledAlsoLogsMessagingIn() {
        AppUtils.setAutoStart(app, true);
        AppUtils.setMessagingEnabled(app, true);
        new NetworkManager2(app).setToken("token-1");

        new BootReceiver().onReceive(app, boot);

        assertEquals(FrsipAcuteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent login = shadowOf(app).getNextStartedService();
        assertEquals(MessagingService.class.getName(), login.getComponent().getClassName());
        assertEquals(FrsipMessagingService.ACTION_LOGIN, login.getAction());
    }
}
