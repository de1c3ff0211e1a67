/*
 * Makes a ViewModel a main-thread coroutine scope under one parent job whose children are
 * cancelled when an observed lifecycle reaches ON_DESTROY.
 */
package com.welsanor.virtualmeeting.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * Defaults to a supervisor job, so one failing child does not cancel its siblings.
 */
abstract class BaseCoroutineViewModel(private val parentJob: Job = SupervisorJob()) :
    ViewModel(),
    CoroutineScope,
    LifecycleObserver {
    private val mainContext: CoroutineContext by lazy {
        parentJob + Dispatchers.Main
    }

    private val ioContext: CoroutineContext by lazy {
        parentJob + Dispatchers.IO
    }

    override val coroutineContext: CoroutineContext
        get() = mainContext

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestory() {
        // Only children are cancelled, so the scope can still launch afterward.
        parentJob.cancelChildren()
    }
}
