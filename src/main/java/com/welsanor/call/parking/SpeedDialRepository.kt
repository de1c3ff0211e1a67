/*
 * Keeps speed-dial entries in memory, fetches the user's and the global entries from the server
 * over Volley, and sends edited lists back. fetchSpeedDials and fetchGlobalSpeedDials each queue a
 * JsonArrayRequest. Its success listener parses the array, merges the result into speedDials by
 * uniqueKey and then passes the raw array to an ArrayCallback, while failures go through the
 * nested error-listener classes. addSpeedDial and removeSpeedDials change speedDials in place and
 * then call updateSpeedDials, which posts only non-global entries and reports the server's
 * "success" flag to a JsonCallback. One instance is shared through the companion, and it also
 * forwards avatar loading and contact saving.
 */
package com.welsanor.call.parking

import android.widget.ImageView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.welsanor.contacts.refactor.data.source.ContactSource
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.FrsipRequest
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.profile.Profile
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AvatarLoader.AvatarCallback
import unnamed.PhonebookContact
import unnamed.ContactsDataSources
import com.android.volley.toolbox.JsonArrayRequest
import unnamed.Logger2
import unnamed.NetworkManager
import unnamed.SpeedDial
import unnamed.SpeedDialJson

/**
 * speedDials is the merged view, and userSpeedDials and globalSpeedDials hold the last fetched
 * lists. The fetch handlers write these fields, while add and remove change only speedDials.
 */
class SpeedDialRepository(val context: FrsipApplication) {
    companion object {
        /**
         * Returned by both getInstance overloads. It is null until getInstance(context) or
         * setInstance stores a repository.
         */
        private var INSTANCE: SpeedDialRepository? = null

        /**
         * Runs when the global fetch succeeds and rewrites globalSpeedDials and speedDials before
         * the callback fires.
         */
        private fun handleGlobalSpeedDials(
                speedDialAction: FrsipRequest.FrsipAction,
                speedDialRepository: SpeedDialRepository,
                callback: ArrayCallback?,
                jsonArray: JSONArray
        ) {
            Logger2.debug(FrsipRequest.getActionName(speedDialAction).toString() + " response: " +
                    jsonArray.length() + " = " + jsonArray.toString())

            // Example: speedDials = [user U(k1), global G(k2)] and the server returns [G'(k2),
            // C(k1)]. After dropping global entries and appending the result, the list is [U, G',
            // C], and distinctBy keeps [U, G'], so C loses to U.
            val speedDial = SpeedDial()

            // The extra true argument is passed only for the global list, and the user list uses
            // parseList's default.
            val result = speedDial.parseList(jsonArray, true)

            // Replaced wholesale on every response, and the global entries in speedDials are
            // replaced with it too, so entries the server no longer returns are dropped.
            speedDialRepository.globalSpeedDials = result.toMutableList()
            // distinctBy keeps the first entry for each uniqueKey, so the user's own entries win
            // over fetched global ones with the same key (and are still sent back), and repeated
            // fetches add no duplicates.
            speedDialRepository.speedDials = (speedDialRepository.speedDials.filter { !it.isGlobal() } + result)
                    .distinctBy { it.uniqueKey() }.toMutableList()

            // The callback gets the unparsed array, so callers that need parsed entries read the
            // repository fields.
            callback?.onSuccess(jsonArray)
        }

        /**
         * Runs when the user fetch succeeds. Fetched entries go first, so they replace all earlier
         * user entries.
         */
        private fun handleUserSpeedDials(
                speedDialAction: FrsipRequest.FrsipAction,
                speedDialRepository: SpeedDialRepository,
                callback: ArrayCallback?,
                jsonArray: JSONArray
        ) {
            Logger2.debug(FrsipRequest.getActionName(speedDialAction).toString() + " response: " +
                    jsonArray.length() + " = " + jsonArray.toString())

            val speedDial = SpeedDial()

            // Example: speedDials = [old user O(k2), global G(k1), global H(k3)] and the server
            // returns [U(k1)]. The list becomes [U, G, H] and then [U, H], so O is dropped because
            // it was not refetched, and G loses to U.
            val result = speedDial.parseList(jsonArray)

            speedDialRepository.userSpeedDials = result.toMutableList()
            // Fetched entries replace the user entries, and user entries win over global ones on
            // a uniqueKey clash.
            speedDialRepository.speedDials = (result + speedDialRepository.speedDials.filter { it.isGlobal() })
                    .distinctBy { it.uniqueKey() }.toMutableList()

            callback?.onSuccess(jsonArray)
        }

        /**
         * Success depends only on the "success" field of the body, and a missing field counts as
         * failure. On failure the whole body text goes to onError.
         */
        private fun handleJsonResponse(callback: JsonCallback?, jsonObject: JSONObject) {
            Logger2.debug("response: " + jsonObject.length() + " = " + jsonObject.toString())

            if (jsonObject.optBoolean("success", false)) {
                callback?.onSuccess(jsonObject)
            } else {
                callback?.onError(jsonObject.toString())
            }
        }

        /**
         * Only the error's text reaches the callback.
         */
        private fun handleErrorResponse(callback: JsonCallback?, volleyError: VolleyError) {
            callback?.onError(volleyError.toString())
        }

        /**
         * Reads the shared instance without creating one.
         */
        fun getInstance(): SpeedDialRepository? {
            return INSTANCE
        }

        // Creates the shared repository on first use.
        fun getInstance(context: FrsipApplication): SpeedDialRepository {
            // A repository is built only when none exists, so a later call's context is ignored.
            if (getInstance() == null) {
                setInstance(SpeedDialRepository(context))
            }
            val repository = getInstance()
            // The !! holds because the branch above has just stored an instance when INSTANCE was
            // null.
            return repository!!
        }

        /**
         * Passing null clears the instance, so the next getInstance(context) builds a new
         * repository with empty lists.
         */
        fun setInstance(speedDialRepository: SpeedDialRepository?) {
            this.INSTANCE = speedDialRepository
        }
    }

    /**
     * Used by updateSpeedDials, where onError receives either the response body text or the
     * VolleyError text.
     */
    interface JsonCallback {
        fun onError(message: String?)
        fun onSuccess(jsonObject: JSONObject)
    }

    /**
     * Used by both fetch calls, where onSuccess receives the raw server array.
     */
    interface ArrayCallback {
        fun onError(message: String?)
        fun onSuccess(jsonArray: JSONArray)
    }

    /**
     * remoteSource and localSource are used only by saveContact.
     */
    private val remoteSource: ContactSource = ContactsDataSources.getRemoteSource(context)
    private val localSource: ContactSource = ContactsDataSources.getLocalSource(context)
    /**
     * After a fetch this holds at most one entry per uniqueKey. addSpeedDial can append a clashing
     * key, and the clash is removed again before sending.
     */
    var speedDials: MutableList<SpeedDial> = mutableListOf()
    var userSpeedDials: MutableList<SpeedDial> = mutableListOf()
    var globalSpeedDials: MutableList<SpeedDial> = mutableListOf()

    /**
     * Asynchronous: it returns once the request is queued. The reply is handled by
     * handleUserSpeedDials, or by SpeedDialRequest on error.
     */
    fun fetchSpeedDials(callback: ArrayCallback?) {

        val networkManager = NetworkManager.getInstance(context)

        val action = FrsipRequest.FrsipAction.GetSpeedDial
        FrsipRequest.getHttpMethod(action, true)

        val params: HashMap<String, String> = hashMapOf(
                "username" to Profile.getUsername(context)
        )
        // The profile username goes into the URL through buildUrl.
        val url = FrsipRequest.buildUrl(context, action, null, params)
        val speedDialRepository = this
        val getSpeedDialRequest = object : JsonArrayRequest(
                url,
                Response.Listener<JSONArray> { jsonArray ->
                    handleUserSpeedDials(
                            action,
                            speedDialRepository,
                            callback,
                            jsonArray
                    )
                },
                SpeedDialRequest(networkManager, action, callback)
        ) {
            // Headers are built when the request is sent. NetworkManager must already hold a token
            // by then, because the !! below throws on null.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/x-www-form-urlencoded"
                Logger2.debug("Header: Content-Type = application/x-www-form-urlencoded")
                val userAgent: String = NetworkManager.getUserAgent(context)
                headers["User-Agent"] = userAgent
                Logger2.debugFormat("User-Agent: %s", NetworkManager.getUserAgent(context))
                val appToken = networkManager.token
                headers["X-frSIP-App-Token"] = appToken!!
                Logger2.debug("Header: X-frSIP-Mobile = $appToken")
                return headers
            }
        }
        networkManager.addToRequestQueue(getSpeedDialRequest)
    }

    /**
     * Same as fetchSpeedDials but with no URL parameters, and the reply goes to
     * handleGlobalSpeedDials.
     */
    fun fetchGlobalSpeedDials(callback: ArrayCallback?) {

        val networkManager = NetworkManager.getInstance(context)

        val action = FrsipRequest.FrsipAction.GetGlobalSpeedDial
        FrsipRequest.getHttpMethod(action, true)
        val url = FrsipRequest.buildUrl(context, action, null, null)
        val speedDialRepository = this

        val getSpeedDialRequest = object : JsonArrayRequest(
                url,
                Response.Listener<JSONArray> { jsonArray ->
                    handleGlobalSpeedDials(
                            action,
                            speedDialRepository,
                            callback,
                            jsonArray
                    )
                },
                GlobalSpeedDialRequest(networkManager, action, callback)
        ) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/x-www-form-urlencoded"
                Logger2.debug("Header: Content-Type = application/x-www-form-urlencoded")
                val userAgent: String = NetworkManager.getUserAgent(context)
                headers["User-Agent"] = userAgent
                Logger2.debugFormat("User-Agent: %s", NetworkManager.getUserAgent(context))
                val appToken = networkManager.token
                headers["X-frSIP-App-Token"] = appToken!!
                Logger2.debug("Header: X-frSIP-Mobile = $appToken")
                return headers
            }
        }
        networkManager.addToRequestQueue(getSpeedDialRequest)
    }

    /**
     * Sends the given list and does not itself change any repository field. The username goes in
     * the URL parameters and the entries go in the "data" form field as a JSON array string.
     */
    fun updateSpeedDials(speedDials: List<SpeedDial>, callback: JsonCallback?) {
        Logger2.debug("update SpeedDial 2")
        val networkManager = NetworkManager.getInstance(context)

        val action = FrsipRequest.FrsipAction.UpdateSpeedDial

        val urlParams = linkedMapOf(
                "username" to Profile.getUsername(context)
        )
        val params: HashMap<String, String> = linkedMapOf()
        // Deduplicating before filtering matters. With [global G(k1), user U(k1)], distinctBy
        // keeps G and the filter then removes it, so nothing is sent for k1. The fetch handlers
        // place user entries first, which avoids this case.
        val filteredSpeedDialList = speedDials.distinctBy { it.uniqueKey() }
                .filter {
                    !it.isGlobal()
                }

        val speedDialJsonObjects = SpeedDialJson.toJsonArray(filteredSpeedDialList)
        val jsonDataStr = speedDialJsonObjects.toString()
        Logger2.info("params data : $jsonDataStr")
        params["data"] = jsonDataStr
        Logger2.info("params data : ${params["data"]}")
        // The server's reply goes to handleJsonResponse, and transport errors go to
        // handleErrorResponse.
        val updateSpeedDialRequest = FrsipRequest(
                networkManager,
                action,
                params,
                urlParams,
                Response.Listener<JSONObject> { jsonObject -> handleJsonResponse(callback, jsonObject) },
                Response.ErrorListener { error -> handleErrorResponse(callback, error) }
        )
        networkManager.addToRequestQueue(updateSpeedDialRequest)
    }

    /**
     * The entry is appended locally before the server answers, and it stays in speedDials even if
     * the request fails. userSpeedDials is not updated.
     */
    fun addSpeedDial(speedDial: SpeedDial, callback: JsonCallback?) {
        speedDials.add(speedDial)
        Logger2.debug("add Speed Dial List : ${speedDials}")
        // distinctBy keeps the first occurrence. If U(k1) already exists and N(k1) is added, [U,
        // N] becomes [U], so N is not sent.
        val speedDialDistinctList = speedDials.distinctBy { it.uniqueKey() }
        updateSpeedDials(speedDialDistinctList, callback)
    }

    /**
     * Entries are removed locally by equality before the request is sent, and the remaining list
     * is posted whole.
     */
    fun removeSpeedDials(
        speedDialsToRemove: List<SpeedDial>,
        callback: JsonCallback?,
        minNumber: Long,
        maxNumber: Long
    ) {
        Logger2.debug("remove List : ${SpeedDialJson.toJsonArray(speedDialsToRemove)}")
        speedDials.removeAll(speedDialsToRemove)
        val speedDialDistinctList = speedDials.distinctBy { it.uniqueKey() }
        updateSpeedDials(speedDialDistinctList, callback)
    }

    /**
     * With a listener, the listener's onComplete runs only when the application reports success. A
     * failure is only logged.
     */
    fun loadSmallAvatar(
        imageView: ImageView,
        userOrJid: String,
        isRoom: Boolean,
        defaultIconRid: Int,
        listener: AvatarCallback?
    ) {
        Logger2.debug(
            "getSmallAvatar(user = $userOrJid, isGroup = $isRoom) with default image"
        )
        if (listener != null) {
            val avatarFetchListener = AvatarFetchListener(listener)
            context.loadAvatarWithCallback(imageView, userOrJid, isRoom, defaultIconRid, avatarFetchListener)
        } else {
            context.loadAvatar(imageView, userOrJid, isRoom, defaultIconRid)
        }
    }

    /**
     * With updateRemote false, the contact is saved only locally and that result is returned.
     * Otherwise the remote save runs first, and the local copy is written only on SUCCESS with
     * non-null data. The remote result is returned and the local write's result is ignored.
     */
    suspend fun saveContact(contact: PhonebookContact, updateRemote: Boolean): Result<PhonebookContact> {
        Logger2.debug("saveContacts(contact = ${contact.getDisplayName(context)}, " +
                "updateRemote = $updateRemote)")
        if (!updateRemote) {
            val localResult = localSource.saveContact(contact)
            Logger2.debug("saveContact() to local done. " +
                    "Result = ${localResult.data?.getDisplayName(context)}")
            return localResult
        }

        val remoteResult = remoteSource.saveContact(contact, updateRemote)

        if (remoteResult.status == Result.Status.SUCCESS) {
            remoteResult.data?.let {
                localSource.saveContact(it)
            }
        }
        Logger2.debug("saveContact() to remote done. " +
                "Result = ${remoteResult.data?.getDisplayName(context)}")
        return remoteResult
    }

    /**
     * Error listener for the global fetch. It runs the base FrsipRequestErrorListener handling
     * first and then passes the error text to the callback.
     */
    class GlobalSpeedDialRequest(networkManager: NetworkManager,
                                 action: FrsipRequest.FrsipAction,
                                 val callback: ArrayCallback?) :
            FrsipRequest.FrsipRequestErrorListener(networkManager, action, null) {
        override fun onErrorResponse(volleyError: VolleyError) {
            super.onErrorResponse(volleyError)
            callback?.onError(volleyError.toString())
        }
    }

    /**
     * Error listener for the user fetch, and it works the same way as GlobalSpeedDialRequest.
     */
    class SpeedDialRequest(networkManager: NetworkManager,
                           action: FrsipRequest.FrsipAction,
                           val callback: ArrayCallback?) :
            FrsipRequest.FrsipRequestErrorListener(networkManager, action, null) {
        override fun onErrorResponse(volleyError: VolleyError) {
            super.onErrorResponse(volleyError)
            callback?.onError(volleyError.toString())
        }
    }

    /**
     * Adapts the application's LogoutCallback to an AvatarCallback, so only success reaches the
     * wrapped callback.
     */
    class AvatarFetchListener(val callback: AvatarCallback) : FrsipApplication.LogoutCallback {
        override fun onFailure() {
            Logger2.debug("Avatar failed to fetch")
        }

        override fun onSuccess() {
            Logger2.debug("Avatar fetched successfully.")
            callback.onComplete()
        }
    }
}
