/*
 * Suspends until the background result is ready, then passes it to onCancelled.
 */
package com.welsanor.messaging.v2.util

internal suspend fun <Params, Progress, Result> CoroutinesAsyncTask<Params, Progress, Result>.cancelAndNotify() {
    val result = deferred!!.await()
    onCancelled(result)
}
