package com.welsanor.virtualmeeting.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** ViewPager which can block swipe. */
public final class SwipeLockableViewPager extends ViewPager {
    /**
     * While true, touch paging and scroll reporting are blocked. Page changes made in code still
     * work because setCurrentItem is not overridden.
     */
    public boolean swipeLocked;

    public SwipeLockableViewPager(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Returns false if the swipe is off and calls super() if otherwise.
     */
    @Override
    public boolean onInterceptTouchEvent(@NotNull MotionEvent ev) {
        // Never intercepting while locked lets child views keep receiving the gesture.
        return !swipeLocked && super.onInterceptTouchEvent(ev);
    }

    /**
     * Calls super() implementation if swipe is on.
     */
    @Override
    public boolean onTouchEvent(@NotNull MotionEvent ev) {
        // Not consuming the event while locked lets it pass back up to the parent.
        return !swipeLocked  && super.onTouchEvent(ev);
    }

    /**
     * If swipe is not locked, call the default implementation, otherwise pretend
     * we can't scroll.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting no scroll while locked lets an enclosing view take the gesture instead.
        return !swipeLocked && super.canScrollHorizontally(direction);
    }

    /**
     * If swipe is not locked, call the default implementation, otherwise pretend
     * we can't scroll.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return !this.swipeLocked && super.canScrollVertically(direction);
    }

    /**
     * @param swipeLockedToSet If set to true, it should block swipe on view pager.
     */
    public final void setSwipeLocked(boolean swipeLockedToSet) {
        this.swipeLocked = swipeLockedToSet;
    }

    public final boolean getSwipeLocked() {
        return this.swipeLocked;
    }
}
