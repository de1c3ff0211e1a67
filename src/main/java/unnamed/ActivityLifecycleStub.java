/*
 * Callback tied to one Activity that, when destroyed, hands the wrapped activity and timestamp to
 * the host's target, which must be non-null.
 */
package unnamed;

import android.app.Activity;
import android.os.RemoteException;

public final class ActivityLifecycleStub extends ActivityLifecycleHost.LifecycleCallback {
    public final Activity activity;
    public final ActivityLifecycleHost.CallbackHolder holder;

    public ActivityLifecycleStub(ActivityLifecycleHost.CallbackHolder holder, Activity activity) {
        // The qualified super call makes holder.host the enclosing instance of the inner
        // LifecycleCallback.
        holder.host.super();
        this.activity = activity;
        this.holder = holder;
    }

    // Reports the destroyed activity to the host's target.
    @Override
    public final void onDestroy() throws RemoteException {
        Preconditions.checkNotNull(ActivityLifecycleHost.getTarget(holder.host)).onActivityDestroyed(ObjectWrapper.wrap(this.activity), timestamp);
    }
}
