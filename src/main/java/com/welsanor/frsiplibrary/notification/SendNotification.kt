/*
 * Sends a notification for the given users and content to the frsip server through a Volley-backed
 * FrsipRequest. The request is built and queued on a coroutine scope that this singleton owns. The
 * response listener maps the response's success field to onSuccess or onError on the optional
 * listener, and a Volley error maps to onError. Callers get no return value; the outcome arrives
 * only through that listener.
 */
package com.welsanor.frsiplibrary.notification

import android.content.Context
import com.android.volley.VolleyError
import com.welsanor.frsiplibrary.network.FrsipRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.Logger2
import unnamed.NetworkManager

object SendNotification {

    /**
     * A single parent Job for the object's lifetime; if it were cancelled, every pending launch
     * would stop and later launches would be cancelled at once.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    /**
     * This listener is called when sending the notification is finished or had an error
     */
    interface SendNotificationListener {

        fun onSuccess(message:String)

        fun onError(error:String)

    }

    /**
     * Sends a notification with the given content to the given users through the frsip server
     */
    fun execute(context: Context, users:String, content:String, listener: SendNotificationListener?) {
        // launch returns immediately; the request is built and queued on an IO thread.
        scope.launch {
            val networkManager = NetworkManager.getInstance(context)

            val frsipAction = FrsipRequest.FrsipAction.SendNotification

            // LinkedHashMap keeps insertion order, so the parameters go out as user, then content.
            val arrayParams = LinkedHashMap<String, String>().apply {
                put("user", users)
                put("content", content)
            }

            val request = FrsipRequest(networkManager, frsipAction, arrayParams,
                null,
                object : FrsipRequest.FrsipResponseListener(frsipAction) {
                    override fun onResponse(response: JSONObject?) {
                        super.onResponse(response)
                        Logger2.info("SendNotification Response : $response")

                        /**
                         * Checks if response success if false its an error if true its a success
                         */
                        try {
                            // A missing response, a missing key or a false value all count as an
                            // error; for example, {"success":false} leads to onError.
                            if (response == null || !response.has("success") || !response.getBoolean("success")) {
                                listener?.onError("")
                                return
                            }
                            if (response.has("success") && response.getBoolean("success")) {
                                listener?.onSuccess("")
                            }

                        } catch (exception:Exception){
                            // If getBoolean throws, for example when success holds "yes", the
                            // exception is printed and no listener callback runs.
                            exception.printStackTrace()
                        }

                    }
                },
                object : FrsipRequest.FrsipRequestErrorListener(networkManager, frsipAction, null) {
                    override fun onErrorResponse(error: VolleyError?) {
                        // The base handler runs before the listener is told about the error.
                        super.onErrorResponse(error)
                        listener?.onError("")
                    }
                })

            // Nothing is sent until the request is added to the queue.
            networkManager.addToRequestQueue(request)
        }
    }

}
