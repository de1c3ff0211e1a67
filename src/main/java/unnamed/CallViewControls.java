package unnamed;

import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Touch control of the in-call screen: a tap shows or hides the controls (which hide again by
 * themselves), the local preview can be dragged around, and the remote video can be pinch-zoomed.
 * A pinch needs no set-up or tidying, as with the library's SimpleOnScaleGestureListener.
 */
public interface CallViewControls extends ScaleGestureDetector.OnScaleGestureListener {

    void toggleControls();

    void resetAutoHide();

    /** A touch on the remote video. */
    void onTouch(MotionEvent event);

    /** A touch on the local preview: starts dragging it. */
    boolean onTouchToDrag(MotionEvent event, View mVideoPreview);

    /** Drag events of the call layout, while the preview is dragged. */
    boolean onDrag(DragEvent event, RelativeLayout videoRelativeLayout, View mVideoPreview);

    @Override
    default boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    default void onScaleEnd(ScaleGestureDetector detector) {
    }
}
