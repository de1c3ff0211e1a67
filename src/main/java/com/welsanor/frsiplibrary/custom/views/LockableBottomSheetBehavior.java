/*
 * A bottom sheet behavior whose dragging is gated by the public enabled flag. Every touch and
 * nested-scroll hook checks the flag first and delegates to BottomSheetBehavior only when it is
 * true. With the flag false, the sheet ignores touches, swipes and flings and stays in its current
 * state.
 */
package com.welsanor.frsiplibrary.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Custom bottom sheet behavior that can be locked.
 */
public final class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Defaults to false, so the sheet is locked until a caller sets it to true; it is read on each
     * event, so it can be flipped at any time.
     */
    public boolean enabled;

    public LockableBottomSheetBehavior() {
    }

    /**
     * Lets the behavior be attached from a layout attribute, which CoordinatorLayout instantiates
     * through this two-argument signature.
     */
    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    // If dragging of the bottom sheet is disabled, don't ever start a nested scroll by swiping
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       V child,
                                       View directTargetChild,
                                       View target,
                                       int nestedScrollAxes,
                                       int type) {
        return enabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }


    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int type) {
        // While locked, the superclass never sees the end of a nested scroll, matching
        // onStartNestedScroll, which refuses to start one.
        if (enabled) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
        }
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return enabled && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return enabled && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout,
                                    V child,
                                    View target,
                                    float velocityX,
                                    float velocityY) {
        return enabled && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
                                  V child,
                                  View target,
                                  int dx, int dy, int[] consumed, int type) {

        // When locked, consumed is left untouched, so the scrolling child keeps the whole dx and
        // dy; for example, a dy of 30 stays with the inner list instead of moving the sheet.
        if (enabled) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        }
    }
}
