/*
 * Compares the caller's Looper with the main Looper to detect the main thread; enabled is always
 * false.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

public final class MainThreadChecker {
    public final boolean enabled;

    public MainThreadChecker(Context context) {
        this.enabled = false;
    }

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
