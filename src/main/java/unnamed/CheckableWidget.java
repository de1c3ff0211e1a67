/*
 * Checkable contract for widgets typed by their own class, so the single internal listener
 * receives the concrete widget together with its new checked state.
 */
package unnamed;

import android.widget.Checkable;

public interface CheckableWidget<T extends CheckableWidget<T>> extends Checkable {

    interface OnCheckedChangeListener<T> {
        void onCheckedChanged(T widget, boolean checked);
    }

    void setInternalOnCheckedChangeListener(OnCheckedChangeListener<T> onCheckedChangeListener);

    int getId();
}
