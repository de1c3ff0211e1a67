package com.welsanor.messaging.v2.util

import android.util.Log
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one task once: execute moves status from PENDING to RUNNING, and a later execute throws.
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result>(private val taskName: String) {

    var job: Job? = null
    var deferred: Deferred<Result>? = null

    /** Indicates the current status of the task. Each status will be set only once during the
     * lifetime of a task.  */
    var status: Status = Status.PENDING

    /** Returns `true` if this task was cancelled before it completed normally.
     * While it is `true`, [onPostExecute] and [onProgressUpdate] are not called.
     *
     * @return `true` if task was cancelled before it completed
     *
     * @see doInBackground
     */
    var isCancelled: Boolean = false
        private set

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to [execute]
     * by the caller of this task.
     *
     * @param params The parameters of the task.
     *
     * @return A result, defined by the subclass of this task.
     *
     * @see onPreExecute
     * @see onPostExecute
     */
    protected abstract fun doInBackground(vararg params: Params): Result

    /**
     * Runs on the UI thread before [doInBackground].
     *
     * @see onPostExecute
     * @see doInBackground
     */
    protected open fun onPreExecute() {

    }

    /**
     * Runs on the UI thread after [doInBackground]. The specified result is
     * the value returned by [doInBackground].
     *
     * @param result The result of the operation computed by [doInBackground].
     *
     * @see onPreExecute
     * @see doInBackground
     */
    protected open fun onPostExecute(result: Result) {

    }


    /**
     * Called with the result computed in [doInBackground] when the task is cancelled.
     *
     * @param result The result, if any, computed in [doInBackground], can be null
     *
     * @see isCancelled
     */
    @Suppress("UNUSED_PARAMETER")
    open fun onCancelled(result: Result) {

    }


    open fun onProgressUpdate(vararg values: Progress) {
        // Do nothing.
    }


    /**
     * Only a PENDING task may start; RUNNING and FINISHED each throw IllegalStateException.
     */
    private fun executeOnDispatcher(dispatcher: CoroutineDispatcher, vararg params: Params) {
        log("$dispatcher.s  onPreExecute started")
        if (status != Status.PENDING) {
            when (status) {
                Status.RUNNING -> throw IllegalStateException("Cannot execute task: the task is already running.")
                Status.FINISHED -> throw IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)")
                else -> {
                }
            }
        }
        // Set before any coroutine starts, so a second execute on this task throws even before
        // onPreExecute runs.
        status = Status.RUNNING
        // Note: Main dispatcher is used in all coroutine launches created in this method; only doInBackground runs on the given dispatcher
        GlobalScope.launch(Dispatchers.Main) {
            // async is a child of this job, so joining it waits for both onPreExecute and
            // doInBackground.
            job = launch(Dispatchers.Main) {
                onPreExecute()
                deferred = async(dispatcher) {
                    log(taskName + " doInBackground started")
                    doInBackground(*params)
                }

            }
            // job is assigned as soon as launch returns, so it is non-null here.
            job!!.join()

            if (!isCancelled) {
                withContext(Dispatchers.Main) {
                    // deferred has already completed by the join above, so await returns without
                    // waiting.
                    val result = deferred!!.await()
                    onPostExecute(result)
                    log(taskName + " doInBackground finished")
                    status = Status.FINISHED
                }
            }
        }
    }

    /**
     * The dispatcher is created on the first execute and shared by every task, so doInBackground
     * calls run one at a time on one thread.
     */
    fun execute(vararg params: Params) {
        if (executorDispatcher == null) {
            val executorService = Executors.newSingleThreadExecutor()
            executorDispatcher = executorService.asCoroutineDispatcher()
        }

        executeOnDispatcher(executorDispatcher!!, *params)
    }

    /**
     * Uses the base class name, so all subclasses log under the same tag.
     */
    private val TAG: String by lazy {
        CoroutinesAsyncTask::class.java.simpleName
    }

    private fun log(msg: String) {
        Log.d(TAG, msg)
    }

    companion object {
        private var executorDispatcher: CoroutineDispatcher? = null
    }
}
