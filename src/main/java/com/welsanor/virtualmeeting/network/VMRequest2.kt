package com.welsanor.virtualmeeting.network

import org.json.JSONObject

/**
 * Suspends until the listener finishes; anything it throws propagates to the caller.
 */
private suspend inline fun onResponse(listener: suspend (JSONObject) -> Unit, response: JSONObject) = listener.invoke(response)
