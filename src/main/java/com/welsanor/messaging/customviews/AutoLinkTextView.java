/*
 * Routes touches on this text view so that links (ClickableSpan) get both taps and long presses.
 * onTouchEvent maps each down or up to a character offset and looks for a span there. A down on a
 * span schedules the shared LongPressRunnable after the system long-press timeout. The matching up
 * cancels that runnable and clicks the span only if the runnable has not already run. The two
 * share one piece of state, the runnable's fired flag, which is reset on each down and set when
 * the long press fires.
 */
package com.welsanor.messaging.customviews;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.rockerhieu.emojicon.EmojiconTextView;

import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;

public final class AutoLinkTextView extends EmojiconTextView {

    /**
     * Created on the first touch and reused for every later gesture, so at most one long press is
     * ever pending.
     */
    public LongPressRunnable longPressTask;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        boolean result = false;
        CharSequence charSequence = getText();
        int action = event.getAction();
        if (longPressTask == null){
            longPressTask = new LongPressRunnable(this);
        }

        // Move and other actions fall through the switch and return false.
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
                if (action == MotionEvent.ACTION_UP) {
                    // Cancelling here, before the span check, means an up anywhere stops a pending
                    // long press, even when the finger is no longer on the link.
                    removeCallbacks(longPressTask);
                }
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts view coordinates to layout coordinates by removing the padding and
                // adding the scroll. For example, a touch at x 50 with 10 px total left padding
                // and no scroll becomes x 40 in the layout.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();
                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                if (charSequence instanceof Spannable) {
                    Spannable spen = (Spannable) charSequence;
                    ClickableSpan[] span = spen.getSpans(off, off, ClickableSpan.class);

                    // A touch that lands on no span leaves result false. Returning false for a
                    // down tells Android this view does not want the rest of that gesture.
                    if (span != null && span.length != 0) {
                        ClickableSpan clickedSpan = span[0];
                        if (action == MotionEvent.ACTION_DOWN) {
                            longPressTask.fired = false;
                            postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                            Logger2.log("Down");
                            result = true;
                        } else if (action == MotionEvent.ACTION_UP){
                            removeCallbacks(longPressTask);
                            Logger2.log("up");
                            // Launch the link
                            if (!longPressTask.fired) {
                                clickedSpan.onClick(AutoLinkTextView.this);
                            }
                            result = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Logger2.log("cancel");
                // Drops the pending long press when the gesture is cancelled, for example when a
                // parent takes over the touch stream.
                removeCallbacks(longPressTask);
                break;
        }

        return result;
    }

    public static final class LongPressRunnable implements Runnable {
        public View view;
        /**
         * Set at the start of run and cleared by onTouchEvent on each down. It is package-private
         * so the outer view can read it.
         */
        boolean fired;

        public LongPressRunnable(View view) {
            Intrinsics.checkNotNullParameter(view, "view");
            this.view = view;
        }

        @Override
        public void run() {
            // Walk up the parents until one handles the long click
            fired = true;
            View target = view;
            boolean consumed = target.performLongClick();
            while (!consumed) {
                ViewParent parent = target.getParent();
                if (parent instanceof View) {
                    target = (View) parent;
                    consumed = target.performLongClick();
                } else {
                    break;
                }
            }
        }
    }
}
