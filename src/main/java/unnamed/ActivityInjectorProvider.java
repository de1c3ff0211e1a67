/*
 * Declares one method, activityInjector, returning a dagger.android.a typed to Activity.
 */
package unnamed;

import android.app.Activity;

public interface ActivityInjectorProvider {
    dagger.android.a<Activity> activityInjector();
}
