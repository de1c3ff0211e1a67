package testsupport;

import com.squareup.picasso.Picasso;
import com.welsanor.frsipacute.application.FrsipAcuteApplication;

import java.lang.reflect.Field;

/**
 * The shipped application for tests of the app's start: the test key store stands in for the device's
 * before it starts, and Picasso's once-a-process instance is cleared first, because Robolectric creates
 * the application once a test in one JVM.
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
        super.onCreate();
    }
}
