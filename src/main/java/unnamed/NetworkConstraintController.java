/*
 * Constrains work that requires a connected network, using the shared network state tracker. Work
 * counts as constrained while the network is not connected, and on Android O and later also while
 * it is not validated.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import androidx.work.NetworkType;

/**
 * Tracks whether work that requires a connected network is constrained by the network state.
 */
public class NetworkConstraintController extends BaseConstraintController<NetworkStatus> {
    public NetworkConstraintController(Context context, BackgroundTaskExecutor taskExecutor) {
        super(ConstraintTrackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    public boolean hasConstraint(WorkSpecification workSpec) {
        // Only NetworkType.CONNECTED counts; other required types are left to other controllers.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    public boolean isConstrained(NetworkStatus value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, a network that is connected but not validated still blocks
            // the work.
            return !value.isConnected() || !value.isValidated();
        } else {
            return !value.isConnected();
        }
    }
}
