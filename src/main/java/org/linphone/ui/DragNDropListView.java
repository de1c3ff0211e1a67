/*
 * Lets the user reorder list rows by dragging. A press on a row's grip, caught either before the
 * children see it or in the list's own touch handling, copies the row into a bitmap and puts the
 * list into drag mode. While dragging, each move updates the copy's vertical position and tells
 * the drag listener. The list also scrolls when the finger nears its top or bottom sixth, and
 * dispatchDraw paints the copy over the rows. Release maps the finger to a target position and
 * cancel goes back to the start, both through stopDrag, which clears the drag state and reports to
 * the listeners.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import welsanor.com.root.R;

import unnamed.DragListener;
import unnamed.DropListener;

/**
 * A ListView whose rows can be moved: pressing a row's grip (its R.id.ImageView01 image) and
 * moving the finger drags a floating copy of the row; on release the drop listener is told
 * from where to where the row went. Rows without a grip are not draggable.
 */
public class DragNDropListView extends ListView {

    private DropListener dropListener;
    private DragListener dragListener;

    /**
     * dragging, startPosition, draggedView and dragBitmap are set together in startDrag and
     * cleared together in stopDrag.
     */
    private boolean dragging;
    private int startPosition = INVALID_POSITION;
    private View draggedView;
    private Bitmap dragBitmap;
    /**
     * Distance from the row's top to the press, kept so the floating copy stays under the finger
     * at the point where it was grabbed.
     */
    private int dragOffsetY;
    private int dragY;
    /**
     * The constructors give it alpha 200 of 255, so the floating copy is partly see-through and
     * the rows under it stay visible.
     */
    private final Paint dragPaint = new Paint();

    public DragNDropListView(Context context) {
        super(context);
        dragPaint.setAlpha(200);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(200);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragPaint.setAlpha(200);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the rest of the gesture away from the row's children, so every
        // later event goes to onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (!dragging) {
            // A down that reaches the list itself, with no child taking it, can start a drag here
            // too.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(x, y)) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragY = y;
                if (dragListener != null) {
                    dragListener.onDrag(x, y, this);
                }
                // scroll when the row is dragged near the top or bottom edge
                int edge = getHeight() / 6;
                // Example: on a 600 px list the edge is 100 px, so y = 40 scrolls up by 60 px and
                // y = 580 scrolls down by 80 px; the further past the edge, the bigger the step.
                if (y < edge) {
                    smoothScrollBy(-(edge - y), 0);
                } else if (y > getHeight() - edge) {
                    smoothScrollBy(y - (getHeight() - edge), 0);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(dropPosition(y));
                break;
            // A cancelled gesture drops the row where it began, so the drop listener gets the same
            // from and to.
            case MotionEvent.ACTION_CANCEL:
                stopDrag(startPosition);
                break;
            default:
                break;
        }
        return true;
    }

    /** Starts dragging the row at x, y when the touch is on its grip. */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View grip = row == null ? null : row.findViewById(R.id.ImageView01);
        // No drag starts for rows without the grip, or for rows not yet laid out, since
        // Bitmap.createBitmap rejects a zero size.
        if (grip == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return false;
        }
        Rect gripRect = new Rect();
        grip.getDrawingRect(gripRect);
        // The grip's rect is in the grip's own coordinates; when the grip is nested in the row it
        // is shifted into the row's, and then only its horizontal span is tested against x.
        if (grip != row) {
            ((android.view.ViewGroup) row).offsetDescendantRectToMyCoords(grip, gripRect);
        }
        if (x < row.getLeft() + gripRect.left || x > row.getLeft() + gripRect.right) {
            return false;
        }

        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragOffsetY = y - row.getTop();
        dragY = y;
        startPosition = position;
        draggedView = row;
        dragging = true;
        if (dragListener != null) {
            dragListener.onDragStart(row);
        }
        invalidate();
        return true;
    }

    /** The position a row released at y lands on. */
    private int dropPosition(int y) {
        // The horizontal middle is probed because only y says where the row lands.
        int position = pointToPosition(getWidth() / 2, y);
        if (position != INVALID_POSITION) {
            return position;
        }
        // Released outside every row: with an empty adapter the row stays put, above the first
        // visible row it goes to the first visible position, otherwise to the last.
        if (getCount() == 0) {
            return startPosition;
        }
        return y < 0 || (getChildCount() > 0 && y < getChildAt(0).getTop())
                ? getFirstVisiblePosition() : getLastVisiblePosition();
    }

    private void stopDrag(int to) {
        int from = startPosition;
        View row = draggedView;
        // The state is cleared before any listener runs, so a listener that touches the list finds
        // it out of drag mode.
        dragging = false;
        startPosition = INVALID_POSITION;
        draggedView = null;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        if (dragListener != null) {
            dragListener.onDragEnd(row);
        }
        if (dropListener != null && from != INVALID_POSITION && to != INVALID_POSITION) {
            dropListener.onDrop(from, to);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragBitmap != null) {
            // Drawn after the children so it lies on top; e.g. a row with top 200 grabbed at y 230
            // has an offset of 30, and with the finger at 400 the copy's top is at 370.
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, dragPaint);
        }
    }
}
