package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feature switches the application stores at start, as the rest of the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {

    private static void store(Context context, boolean chat, String flavor) {
        // push, voice, chat, contacts, failover, presence, history, files, multi-account, location,
        // secure call, sms, dialer, authority, flavor, video, conference
        DeviceFeatures.setFeatures(context, true, true, chat, false, false, true, true, true, false,
                false, false, false, true, "com.welsanor.frsipacute.provider", flavor, false, true);
    }

    @Test
    public void reportsTheSwitchesTheApplicationStored() {
        Context context = RuntimeEnvironment.getApplication();
        store(context, false, "frSIP-Acute/DVC-3.2.0");

        assertTrue(DeviceFeatures.isSipEnabled());
        assertFalse(DeviceFeatures.isMessagingEnabled(context));
        assertFalse(DeviceFeatures.usesLocalContacts());
        assertTrue(DeviceFeatures.isPhoneCallingEnabled(context));
        assertFalse(DeviceFeatures.isVideoDefault(context));
        assertEquals("com.welsanor.frsipacute.provider", DeviceFeatures.getFileProviderAuthority());
        assertTrue(DeviceFeatures.isAcute());
        assertTrue(DeviceFeatures.isHealthCareSupported());

        store(context, true, "frSIP");
        assertTrue(DeviceFeatures.isMessagingEnabled(context));
        assertFalse(DeviceFeatures.isAcute());
        assertFalse(DeviceFeatures.isHealthCareSupported());
    }
}
