/*
 * Gives subclass activities a coroutine scope on the main thread whose launched coroutines are
 * cancelled in onDestroy.
 */
package com.welsanor.virtualmeeting.base

import androidx.appcompat.app.AppCompatActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

abstract class BaseActivity : AppCompatActivity(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    /**
     * A supervisor job, so one failing coroutine does not cancel the others.
     */
    val job: Job by lazy { SupervisorJob() }

    override fun onDestroy() {
        super.onDestroy()
        job.cancelChildren()
    }
}
