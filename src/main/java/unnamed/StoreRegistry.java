package unnamed;

import android.content.Context;

import com.welsanor.messaging.common.Messaging;

/**
 * Holds the running-time store of the profile that last initialized messaging; Messaging saves the
 * running time into it while connected.
 */
public final class StoreRegistry {

    private static Messaging.RunningTimeStore runningTimeStore;

    private StoreRegistry() {
    }

    public static synchronized void register(Context context, Messaging.RunningTimeStore store) {
        runningTimeStore = store;
    }

    /**
     * The registered store, or null before messaging was initialized.
     */
    public static synchronized Messaging.RunningTimeStore getRunningTimeStore() {
        return runningTimeStore;
    }
}
