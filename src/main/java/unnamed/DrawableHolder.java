/*
 * Contract for a holder that takes a Drawable, sets its bounds and reports whether it is attached.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {
    boolean isAttached();

    void setBounds(int left, int top, int right, int bottom);

    void setDrawable(Drawable drawable);
}
