/*
 * Two private helpers hand a JSON response either to a suspended coroutine, by resuming it, or to
 * a suspending listener.
 */
package com.welsanor.virtualmeeting.network

import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private fun onResponse(continuation: Continuation<JSONObject>, response: JSONObject) {
    continuation.resume(response)
}

private suspend inline fun onResponse(listener: suspend (JSONObject) -> Unit, response: JSONObject) = listener.invoke(response)
