package unnamed;

import android.content.Context;

/**
 * The name under which the app logs its calls in the call history (the client), as
 * CallHistoryManager.recordCall takes it.
 */
public final class CallHistoryLabels {

    private CallHistoryLabels() {
    }

    /** Unified builds log under the app's name; the others under their flavor (user agent) name. */
    public static String labelFor(Context context, boolean unifiedBuild) {
        return unifiedBuild ? AppUtils.getAppName(context) : DeviceFeatures.getUserAgentType();
    }
}
