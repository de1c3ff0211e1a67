package com.welsanor.settings.v2.web.login

import android.app.Application
import com.android.volley.Response
import org.json.JSONObject
import org.linphone.network.WebLoginRequest
import unnamed.NetworkManager

/**
 * Logs a web browser in from the phone, over the REST server: the app first requests an API token
 * (post/api/token/request), then approves the QR code the browser shows with that token
 * (post/auth/qr/approve, the token going in the X-frSIP-API-Token header).
 */
class WebLoginApi(private val application: Application) {

    interface WebLoginCallback {
        fun onSuccess(data: JSONObject)
        fun onFailure(message: String)
    }

    private fun send(action: WebLoginRequest.WebLoginAction, params: Map<String, String>, callback: WebLoginCallback) {
        val queue = NetworkManager.getInstance(application)
        queue.addToRequestQueue(WebLoginRequest(queue, action, params, emptyMap(),
            Response.Listener { response -> callback.onSuccess(response) },
            Response.ErrorListener { error -> callback.onFailure(error.message ?: error.toString()) }))
    }

    /** The answer carries the API token under "token". */
    fun requestLoginToken(callback: WebLoginCallback) {
        send(WebLoginRequest.WebLoginAction.GetWebLoginToken, emptyMap(), callback)
    }

    /** Approves the scanned QR text with the token requestLoginToken gave. */
    fun approveWebLogin(token: String, qrData: String, callback: WebLoginCallback) {
        WebLoginRequest.setApiToken(token)
        send(WebLoginRequest.WebLoginAction.ApproveWebLogin, mapOf("qr" to qrData), callback)
    }
}
