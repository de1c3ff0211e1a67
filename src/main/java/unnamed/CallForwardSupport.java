package unnamed;

import android.content.Context;

/**
 * Call-forward switch. Call forwarding is set through the server's HTTP numbering plan, so it is
 * supported when voice calls are on and the server reported the HTTP numbering plan as enabled
 * (stored at login by {@link AppUtils#setHttpNumberingPlanEnabled(Context, boolean)}).
 */
public final class CallForwardSupport {

    private static Context appContext;

    private CallForwardSupport() {
    }

    /** Called again on sign-out, so it only keeps the application context. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isSupported(Context context) {
        Context c = context != null ? context : appContext;
        return c != null && DeviceFeatures.isSipEnabled() && AppUtils.isHttpNumberingPlanEnabled(c);
    }
}
