package testsupport;

import android.app.Application;

import com.welsanor.frsiplibrary.profile.Profile;

import org.robolectric.RuntimeEnvironment;

/** The test's application with a signed-in profile: user alice on the server pbx.test. */
public final class SignedInProfile {
    private SignedInProfile() {
    }

    public static Application alice() {
        AndroidKeyStoreForTests.install();
        Application app = RuntimeEnvironment.getApplication();
        Profile.setUsername(app, "alice");
        Profile.setAddress(app, "pbx.test");
        return app;
    }
}
