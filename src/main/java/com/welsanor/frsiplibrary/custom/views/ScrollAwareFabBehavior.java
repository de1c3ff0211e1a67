package com.welsanor.frsiplibrary.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Hides the FAB while scrolling down and shows it again while scrolling up.
 */
public final class ScrollAwareFabBehavior extends FloatingActionButton.Behavior {

    /**
     * The unused (Context, AttributeSet) constructor lets this behavior be declared in a layout
     * XML.
     */
    public ScrollAwareFabBehavior(Context context, AttributeSet attrs) {
        super();

    }

    /**
     * Only a RecyclerView sibling counts as a dependency.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependency instanceof RecyclerView;
    }

    /**
     * Accepts every axis, horizontal too, but only dyConsumed is checked below, so horizontal
     * scrolls never change visibility.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // always react to nested scrolls
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // The visibility checks stop each scroll step from repeating the change, and a dyConsumed
        // of 0 does nothing.
        if ((dyConsumed > 0) && child.getVisibility() == View.VISIBLE) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    // Keep the FAB INVISIBLE rather than GONE so it still receives nested scroll events
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if ((dyConsumed < 0) && child.getVisibility() != View.VISIBLE) {
            // User scrolled up and the FAB is currently not visible -> show the FAB
            child.show();
        }
    }
}
