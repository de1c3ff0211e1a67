package unnamed;

import android.content.Context;

/**
 * Contact switches: which kinds of contacts and contact actions this build offers. They read the
 * switches the application stored in {@link DeviceFeatures}.
 */
public final class ContactUtils {

    private static Context appContext;

    private ContactUtils() {
    }

    /** Called again on sign-out, so it only keeps the application context. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The app's own (frSIP) contacts are offered unless the build blocks or restricts them; with
     * system contacts off they are the IM users (CreateConversationViewModel's System tab).
     */
    public static boolean isSystemSupported(Context context) {
        return !DeviceFeatures.isBlockedBuild(context)
                && !DeviceFeatures.isRestrictedBuild(context);
    }

    public static boolean isContactsEnabled(Context context) {
        return DeviceFeatures.isSystemContactsEnabled(context);
    }

    public static boolean isCallEnabled(Context context) {
        return DeviceFeatures.isSipEnabled();
    }

    public static boolean isVideoCallEnabled(Context context) {
        return DeviceFeatures.isSipEnabled() && DeviceFeatures.isVideoDefault(context);
    }

    public static boolean isEditEnabled(Context context) {
        return DeviceFeatures.isSystemContactsEnabled(context) && !DeviceFeatures.isRestrictedBuild(context);
    }

    /** The company's own (corporate) directory is offered as a contact source. */
    public static boolean hasWelsanorContacts(Context context) {
        return DeviceFeatures.isCorporateDirectoryEnabled(context);
    }
}
