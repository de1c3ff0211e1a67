/*
 * Checks that AppUtils.isLoggedIn follows the token NetworkManager stores: false before any token,
 * true after setToken, and false again after clearToken.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signed in means the app token that login stores is there; signing out clears it. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void loggedInFollowsTheStoredAppToken() {
        Context context = RuntimeEnvironment.getApplication();
        NetworkManager network = new NetworkManager(context);
        assertFalse(AppUtils.isLoggedIn(context));

        // NetworkManager and AppUtils both get the same application context, so both see the same
        // stored token.
        network.setToken("token-1");
        assertTrue(AppUtils.isLoggedIn(context));

        network.clearToken();
        assertFalse(AppUtils.isLoggedIn(context));
    }
}
