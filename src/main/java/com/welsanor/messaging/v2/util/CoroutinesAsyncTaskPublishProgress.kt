/*
 * Forwards progress values to onProgressUpdate only while the task is not cancelled.
 */
package com.welsanor.messaging.v2.util

internal fun <Params, Progress, Result> CoroutinesAsyncTask<Params, Progress, Result>.publishProgressIfActive(
    vararg progress: Progress
) {
    if (!isCancelled) {
        onProgressUpdate(*progress)
    }
}
