/*
 * Abstract ViewCallback base giving onViewDetached an empty default body.
 */
package unnamed;

import android.view.View;

public abstract class ViewCallbackAdapter implements ViewCallback {
    public void onViewDetached(View view) {
    }
}
