package com.welsanor.virtualmeeting.base

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * Presenter base: a main-thread coroutine scope whose work [onDestroy] cancels. The SupervisorJob
 * keeps one failed coroutine from cancelling the others, and the presenter stays usable afterwards.
 */
abstract class BasePresenter : CoroutineScope {
    private val job: Job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    open fun onDestroy() {
        job.cancelChildren()
    }
}
