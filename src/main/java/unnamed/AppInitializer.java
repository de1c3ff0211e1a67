package unnamed;

import android.content.Context;

import com.welsanor.call.LinphoneManager;

/**
 * Start-up of the call audio helpers: RootService initializes it with the application context
 * as it starts, and LinphoneManager keeps the helper it creates to know whether call audio
 * runs through a Telecom phone account (then the system, not the app, owns the call volume).
 */
public final class AppInitializer {

    private static Context appContext;

    private final Context context;

    private AppInitializer(Context context) {
        this.context = context;
    }

    /** Keeps the application context for the helpers created later. */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
        Logger2.debug("Call audio helpers initialized");
    }

    public static AppInitializer create(Context context) {
        if (appContext == null) {
            initialize(context);
        }
        return new AppInitializer(appContext);
    }

    /** Whether calls are placed through the app's self-managed Telecom phone account. */
    public boolean isPhoneAccountEnabled() {
        return LinphoneManager.isTelecomEnabled();
    }
}
