package testsupport;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;
import com.welsanor.frsipacute.application.FrsipAcuteApplication;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The shipped application for tests of the app's start: the test key store stands in for the device's
 * before it starts, and Picasso's once-a-process instance is cleared first, because Robolectric creates
 * the application once a test in one JVM; Firebase's start-up provider runs first, as on a device.
 */
public class TestFrsipAcuteApplication extends FrsipAcuteApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreForTests.install();
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A device runs the manifest's providers before the application; Robolectric doesn't: Firebase's start-up.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        super.onCreate();
    }
}
