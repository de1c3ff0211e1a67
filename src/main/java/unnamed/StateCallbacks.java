/*
 * Callbacks for position changes and for saving state into a Bundle.
 */
package unnamed;

import android.os.Bundle;

public interface StateCallbacks {
    void onPositionChanged(int newPosition);
    void onSaveState(Bundle bundle);
}
