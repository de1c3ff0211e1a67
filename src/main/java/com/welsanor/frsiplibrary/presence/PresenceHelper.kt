package com.welsanor.frsiplibrary.presence

import android.content.Context
import androidx.lifecycle.LiveData
import com.welsanor.frsiplibrary.profile.Profile
import org.json.JSONObject
import unnamed.AppUtils
import unnamed.EventDispatcherManager
import unnamed.Logger2
import unnamed.ManagerEventListener
import unnamed.PresenceState
import unnamed.SingletonHolder
import androidx.lifecycle.MutableLiveData
import java.util.UUID

/**
 * Process-wide store of peer presence keyed by user name, shared through the companion singleton
 * and published to observers via presenceData.
 */
class PresenceHelper(private val context: Context) {

    companion object : SingletonHolder<PresenceHelper, Context>(
        ::PresenceHelper
    )

    private val presenceMap = HashMap<String, JSONObject>()
    private val presenceLiveData = MutableLiveData<HashMap<String, JSONObject>>()
    private var eventDispatcherManager: EventDispatcherManager? = null

    val presenceData: LiveData<HashMap<String, JSONObject>>
        get() = presenceLiveData

    /*Send my presence change to the server*/
    fun sendPresenceChange(presence: PresenceState) {
        val reqUUID = UUID.randomUUID().toString()
        val mObjPartRequest = JSONObject()
        mObjPartRequest.put("uuid", reqUUID)
        mObjPartRequest.put("state", presence.state)
        mObjPartRequest.put("status", presence.status)
        mObjPartRequest.put("cmd", "pcPresence")
        val sendText = mObjPartRequest.toString()
        eventDispatcherManager?.send(sendText)
        Logger2.debug("change presence sent")
        AppUtils.savePresenceState(context, presence.state, presence.status)
    }

    /*Listen to changes from server*/
    fun attachEventManager(eventDispatcherManager: EventDispatcherManager) {
        // The listener sends through this helper's field, not its manager argument, so its sends
        // are skipped while the field is still null.
        eventDispatcherManager.addListener(PresenceEventListener())
        this.eventDispatcherManager = eventDispatcherManager
    }

    /*Load my current presence from saved pref and referesh*/
    fun sendCurrentPresence() {
        val presenceState = AppUtils.getPresenceState(context)
        // An empty status is sent when no presence status has been saved yet.
        val presenceStatus = AppUtils.getPresenceStatus(context) ?: ""
        val presenceSate = PresenceState(presenceState, presenceStatus)
        sendPresenceChange(presenceSate)
    }

    /*Each time presence is refreshed, a map is sent and i convert to map to JSon object then store in a HashMap*/
    fun mergeSnapshotEntries(mJson: JSONObject) {
        // Merging only adds or overwrites entries; users missing from a snapshot keep their old
        // entry. getInt and getString act as checks: a missing field throws JSONException, keeps
        // the entries already stored and skips the notification.
        for (key in mJson.keys()) {
            val peerJson = mJson.getJSONObject(key)
            val state = peerJson.getInt("state")
            val status = peerJson.getString("status")
            presenceMap[key] = peerJson
        }

        notifyPresenceChanged()
    }

    /*Notify observers with the current presence map*/
    fun notifyPresenceChanged() {
        // A copy of the HashMap is passed on every call, so later changes to presenceMap do not
        // reach the object observers hold.
        presenceLiveData.postValue(HashMap(presenceMap))
        Logger2.debug("presence Map updated : ${presenceData.value}")
    }

    /* Handle uodate event*/
    fun applyPresenceUpdate(mObj: JSONObject) {
        Logger2.debug("updatePresence: $mObj")
        val peerJson = JSONObject()
        peerJson.put("state", mObj.getInt("state"))
        // Status is copied with get(), so its JSON type is kept as received.
        peerJson.put("status", mObj.get("status"))
        val userName = mObj.getString("user")
        presenceMap[userName] = peerJson
        notifyPresenceChanged()
        // The user's own entry is written to the preferences that sendCurrentPresence reads on the
        // next connect.
        notifyLocalPresence()
    }
    /*Load username in case my own presence has changed*/
    fun notifyLocalPresence() {
        val userName = Profile.getUsername(context)
        if (presenceMap.containsKey(userName)) {
            val localPeer = presenceMap[userName]
            // Missing fields are saved as state 0 and an empty status.
            val state = localPeer?.optInt("state", 0) ?: 0
            val presenceStatus = localPeer?.optString("status", "") ?: ""
            AppUtils.savePresenceState(context, state, presenceStatus)
        }
    }

    /*Receiver events from server*/
    inner class PresenceEventListener : ManagerEventListener() {

        /**
         * Renewed on every connect, so only the reply to the latest snapshot request is merged.
         */
        private var requestUuid: String? = null

        override fun onConnected(manager: EventDispatcherManager) {
            requestUuid = UUID.randomUUID().toString()
            val mObjPartRequest = JSONObject()
            mObjPartRequest.put("uuid", requestUuid)
            mObjPartRequest.put("cmd", "getPcPresenceWithStatus")
            val sendText = mObjPartRequest.toString()
            eventDispatcherManager?.send(sendText)
            Logger2.debug("getPresence sent")

            // Re-announces the saved own presence after asking for everyone else's.
            sendCurrentPresence()
        }

        override fun onMessage(manager: EventDispatcherManager, message: String) {
            // Throws JSONException when the message is not a JSON object.
            val mJson = JSONObject(message)
            when {
                mJson.has("uuid") && mJson.getString("uuid") == requestUuid &&
                    mJson.has("success") && mJson.getBoolean("success") -> {
                    val dataJson = mJson.getJSONObject("data")
                    val map = dataJson.getJSONObject("m")
                    mergeSnapshotEntries(map)
                }
                mJson.has("e") && mJson.getString("e") == "PcPresence" ->
                    applyPresenceUpdate(mJson)
                else -> Logger2.debug("Other Messages")
            }
        }

    }


}
