package com.welsanor.virtualmeeting.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * A view with a lifecycle; presenters check [isAttached] before touching it from async work.
 */
interface Lifecycled : LifecycleOwner {
    /**
     * True from creation until destruction (for a fragment: between onCreate and onDestroy).
     */
    fun isAttached(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)
}
