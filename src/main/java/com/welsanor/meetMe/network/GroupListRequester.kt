/*
 * Builds a conference server request for one page of groups, with the start offset and limit as
 * string parameters, and queues it through the NetworkManager. The outcome goes to an optional
 * GroupListCallback. The response listener turns the "list" array into Group objects and reports
 * JSON failures as errors. The error listener runs the inherited AutoSignOutRequest handling
 * first, then reports the Volley message. With a null callback the request still runs, but no
 * result is delivered.
 */
package com.welsanor.meetMe.network

import android.content.Context
import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject
import com.welsanor.messaging.v2.data.Group
import unnamed.NetworkManager

/**
 * Requests a page of groups from the conference server
 */
object GroupListRequester {

    fun fetchGroups(context: Context, start: Int, limit: Int, callback: GroupListCallback?) {
        val networkManager = NetworkManager.getInstance(context)
        val action = ConferenceRequest.ConferenceAction.GetGroupsList
        // Both values are sent as strings, so start 20 and limit 10 become "20" and "10".
        val params = mapOf("start" to "$start", "limit" to "$limit")

        networkManager.addToRequestQueue(
            ConferenceRequest(
                networkManager, action, params, null,
                GroupListResponseListener(action, callback),
                GroupListErrorListener(context, networkManager, action, callback)
            )
        )
    }

    class GroupListResponseListener(action: ConferenceRequest.ConferenceAction, private val callback: GroupListCallback?) : ConferenceRequest.ResponseLogListener(action) {
        override fun onResponse(response: JSONObject) {
            // The base handling runs before parsing, so it sees the response even when parsing
            // then fails.
            super.onResponse(response)
            try {
                val responseList = response.getJSONArray("list")
                // Entries that Group.fromJsonObj maps to null are dropped, so a three-element
                // array with one unparseable entry yields two groups.
                val groups = ArrayList((0 until responseList.length()).mapNotNull { Group.fromJsonObj(responseList.getJSONObject(it)) })

                callback?.onSuccess(groups as ArrayList<Group>)
            } catch (error: JSONException) {
                error.printStackTrace()
                // A missing exception message becomes an empty string, so onError never receives
                // null.
                callback?.onError(error.message ?: "")
            }
        }
    }

    class GroupListErrorListener(context: Context?, networkManager: NetworkManager,
        action: ConferenceRequest.ConferenceAction, private val callback: GroupListCallback?)
        : ConferenceRequest.AutoSignOutRequest(context, networkManager, action) {
        override fun onErrorResponse(error: VolleyError) {
            // The inherited error handling always runs before the callback is told of the failure.
            super.onErrorResponse(error)
            callback?.onError(error.message ?: "")
        }
    }

    interface GroupListCallback {
        fun onSuccess(groups: ArrayList<Group>)
        fun onError(message: String)
    }

}
