// Stand-in for Stetho's com.facebook.stetho.Stetho (library not served by Maven Central). Stetho is a
// debugging bridge that lets Chrome DevTools on a developer's computer inspect the running app; nothing
// here speaks that protocol, and the app's behaviour does not depend on it, so initialising it only
// notes in the log that the inspector is not available.
package com.facebook.stetho;

import android.content.Context;
import android.util.Log;

public final class Stetho {

    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
        Log.i("Stetho", "DevTools inspector not available in this build (" + context.getPackageName() + ")");
    }
}
