// Stand-in for com.jaeger.library.StatusBarUtil of the StatusBarUtil library
// (com.jaeger.statusbarutil:library, not served by Maven Central), written for this app's callers
// (org/linphone/StepDetailActivityOld.java): only the members they use.
package com.jaeger.library;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/** Status bar helpers for an Activity. */
public final class StatusBarUtil {

    private StatusBarUtil() {
    }

    /** Sets the status bar of activity to the colour color (an ARGB colour value). */
    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
