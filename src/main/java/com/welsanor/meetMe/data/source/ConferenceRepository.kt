/*
 * Keeps an in-memory cache of conferences keyed by conference number and tells registered
 * listeners when that cache changes. Commands such as inviting, kicking, muting and locking go
 * straight to the network API singletons with a null callback, so none of them edits the cache.
 * The cache changes only when results come back: through syncConferenceList and fetchParticipants,
 * or through JSON messages from an EventDispatcherManager. setDispatcherManager attaches an inner
 * handler that requests the full list on connect, matches the reply by a random uuid, and applies
 * join, leave, lock and mute events to cached conferences.
 */
package com.welsanor.meetMe.data.source

import android.content.Context
import android.util.Log
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.meetMe.data.ConferenceParticipant
import com.welsanor.meetMe.network.ConferenceListApi
import com.welsanor.meetMe.network.ConferenceParticipantsApi
import com.welsanor.meetMe.network.ConferencePasswordManager
import com.welsanor.meetMe.network.GroupListRequester
import com.welsanor.meetMe.network.InviteParticipantApi
import com.welsanor.meetMe.network.KickParticipantApi
import com.welsanor.meetMe.network.LockConferenceApi
import com.welsanor.meetMe.network.MuteParticipantApi
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import unnamed.Conference
import unnamed.ConferenceChangeListener
import com.welsanor.meetMe.network.ConferenceListApi.ConferenceListCallback
import unnamed.ConferenceListListener
import unnamed.ConferenceListener
import unnamed.EventDispatcherManager
import unnamed.Logger2
import unnamed.ManagerEventListener
import com.welsanor.meetMe.network.ConferenceParticipantsApi.ConferenceParticipantsCallback as ParticipantsCallback
import unnamed.SingletonHolder

/**
 * The constructor is private, so instances come only from the companion, which hands the
 * constructor reference to SingletonHolder with a Context.
 */
class ConferenceRepository private constructor(private val context: Context) {

    /**
     * Entries are added or replaced only by syncConferenceList. Event handlers only update
     * conferences already present here and ignore unknown numbers.
     */
    private val conferences = HashMap<String, Conference>()
    /**
     * One list holds every kind of listener. The notify methods pick listeners by casting, so a
     * listener that implements neither ConferenceListListener nor ConferenceChangeListener
     * receives nothing. A listener added twice is called twice.
     */
    private val listeners = ArrayList<ConferenceListener>()
    private var dispatcherManager: EventDispatcherManager? = null

    private val logTag = ConferenceRepository::class.java.simpleName

    private var profile: String = ""

    init {
        profile = Profile.getHost(context)
    }

    companion object : SingletonHolder<ConferenceRepository, Context>(::ConferenceRepository)

    fun addListener(listener: ConferenceListener) {
        listeners += listener
    }
    /**
     * getSortedConferences runs inside the loop, so each listener receives its own freshly sorted
     * copy.
     */
    @Synchronized
    fun notifyConferenceListListeners() {
        listeners.forEach {
            (it as? ConferenceListListener)?.onConferenceListReceived(getSortedConferences())
        }
    }
    @Synchronized
    fun notifyConferenceChanged(conf: Conference) {
        listeners.forEach {
            (it as? ConferenceChangeListener)?.onConferenceChanged(conf)
        }
    }

    /**
     * Passes each password twice, in the order user, user, admin, admin. The cache stays untouched
     * until a later sync.
     */
    fun createConference(conferenceNumber: String, adminPassword: String, userPassword: String) {
        ConferencePasswordManager.INSTANCE.changePassword(context, conferenceNumber, userPassword, userPassword, adminPassword, adminPassword, null)
    }

    /**
     * Empties both the cache and the listener list. The dispatcher manager and any handlers
     * already registered on it stay in place.
     */
    fun clear() {
        conferences.clear()
        listeners.clear()
    }

    fun getConference(conference: String): Conference? {
        return conferences[conference]
    }

    /**
     * Unlike syncConferenceList, this forwards the result straight to the caller and never touches
     * the cache or the listeners.
     */
    fun fetchConferenceList(listener: GroupListRequester.GroupListCallback) {
        GroupListRequester.fetchGroups(context, 0, 100, listener)
    }

    fun getSortedConferences(): ArrayList<Conference> {
        // Sorting compares conferenceNumber strings lexicographically. For example, "100" sorts
        // before "20".
        return ArrayList<Conference>(conferences.values.sortedBy { it.conferenceNumber })
    }

    fun addParticipant(conferenceNumber: String, participant: ConferenceParticipant) {
        InviteParticipantApi.INSTANCE.inviteParticipant(context, conferenceNumber, participant, null)
    }

    /**
     * Uses kickAll, while endConference uses kickUsers.
     */
    fun hangUpConference(conferenceNumber: String) {
        KickParticipantApi.INSTANCE.kickAll(context, conferenceNumber, null)
    }

    fun endConference(conferenceNumber: String) {
        KickParticipantApi.INSTANCE.kickUsers(context, conferenceNumber, null)
    }

    /**
     * Sends one kick request per participant, by identifier. An empty vararg sends nothing.
     */
    fun removeParticipants(conferenceNumber: String, vararg participants: ConferenceParticipant) {
        participants.forEach {
            KickParticipantApi.INSTANCE.kickParticipant(context, conferenceNumber, it.identifier, null)
        }
    }

    /**
     * Inside the forEach lambdas below, `it` means each element. The callback parameter is used
     * only on the success and failure lines.
     */
    fun syncConferenceList(it: ConferenceListCallback?) {
        ConferenceListApi.INSTANCE.fetchConferenceList(context, 0, 100, object : ConferenceListApi.ConferenceListCallback {
            override fun onSuccess(conferenceList: ArrayList<Conference>) {
                // Collects the objects just stored, so stale keys can be found afterwards.
                val received = ArrayList<Conference>()
                conferenceList.forEach {
                    conferences[it.conferenceNumber] = it
                    received += it
                }
                // Removal waits until the key loop is done, because removing from a HashMap while
                // iterating its keys would throw ConcurrentModificationException. For example,
                // with cache {101, 102} and a reply of [101], entry 101 is replaced and 102 is
                // removed.
                val toBeRemoved = arrayListOf<String>()
                conferences.keys.forEach {
                    if (!received.contains(conferences[it])) {
                        toBeRemoved += it
                    }
                }
                toBeRemoved.forEach {
                    conferences.remove(it)
                }
                // Listeners see the updated cache before the caller's callback runs.
                notifyConferenceListListeners()
                it?.onSuccess(conferenceList)
            }

            override fun onFailure(errorMsg: String) {
                // Even on failure, list listeners are notified with the cache unchanged.
                notifyConferenceListListeners()
                it?.onFailure(errorMsg)
            }
        })
    }

    /**
     * Participants are replaced only when the conference is already cached. The callback gets the
     * list either way.
     */
    fun fetchParticipants(conferenceNumber: String, callback: ParticipantsCallback?) {
        ConferenceParticipantsApi.INSTANCE.fetchParticipants(context, conferenceNumber, object : ConferenceParticipantsApi.ConferenceParticipantsCallback {
            override fun onSuccess(participantsList: ArrayList<ConferenceParticipant>) {
                conferences[conferenceNumber]?.run {
                    setParticipants(participantsList)
                    notifyConferenceChanged(this)
                }
                callback?.onSuccess(participantsList)
            }

            // Failures leave the cached participants as they were.
            override fun onFailure(errorMsg: String) {
                callback?.onFailure(errorMsg)
            }
        })
    }

    /**
     * Requests the opposite of the cached isLocked state. An uncached conference sends nothing.
     * The cached flag changes only when a MeetmeLock event arrives.
     */
    fun toggleLock(conferenceNumber: String) {
        val conf = conferences[conferenceNumber]
        conf?.run {
            LockConferenceApi.INSTANCE.lockConference(context, conferenceNumber, !isLocked, null)
        }
    }

    fun setMuteAllParticipants(conferenceNumber: String, mute: Boolean) {
        MuteParticipantApi.INSTANCE.muteAll(context, conferenceNumber, mute, null)
    }

    /**
     * Inverts talk into a mute flag, so talk = true sends muteUsers with false.
     */
    fun setTalkAllParticipants(conferenceNumber: String, talk: Boolean) {
        MuteParticipantApi.INSTANCE.muteUsers(context, conferenceNumber, !talk, null)
    }

    /**
     * Sends one mute request per participant. An empty vararg sends nothing.
     */
    fun setParticipantsMuted(conferenceNumber: String, mute: Boolean, vararg participants: ConferenceParticipant) {
        participants.forEach {
            MuteParticipantApi.INSTANCE.muteParticipant(context, conferenceNumber, it.identifier, mute, null)
        }
    }

    fun removeListener(listener: ConferenceListener) {
        listeners.remove(listener)
    }

    /**
     * Each call registers a new handler on the given manager. Replacing dispatcherManager does not
     * remove handlers already added to earlier managers, and requestConferenceList always sends
     * through the latest manager.
     */
    fun setDispatcherManager(manager: EventDispatcherManager) {
        val listener = ManagerEventHandler()
        manager.addListener(listener)
        dispatcherManager = manager
    }

    /**
     * Inner class, so it reads and updates the outer cache directly and uses the outer notify
     * methods.
     */
    inner class ManagerEventHandler : ManagerEventListener() {

        /**
         * Holds only the most recent request's uuid. A reply to an older request no longer matches
         * and falls through to the final branch.
         */
        private var pendingRequestUuid: String? = null

        override fun onConnected(manager: EventDispatcherManager) {
            // request conference list
            requestConferenceList()
        }

        /**
         * JSONObject throws JSONException on malformed text. A matching response must carry
         * success = true, and its list is read from data.m.
         */
        override fun onMessage(manager: EventDispatcherManager, message: String) {
            val json = JSONObject(message)
            // command response
            if (json.has("uuid") &&
                    json.getString("uuid") == pendingRequestUuid &&
                    json.has("success") &&
                    json.getBoolean("success")) {
                val data = json.getJSONObject("data")
                val m = data.getJSONObject("m")
                handleConferenceList(m)
            } else if (json.has("Event") &&
                    json.getString("Event") == "MeetmeJoin") {
                handleParticipantJoin(json)
            } else if (json.has("Event") &&
                    json.getString("Event") == "MeetmeLock") {
                handleLockEvent(json)
            } else if (json.has("Event") &&
                    json.getString("Event") == "MeetmeMute") {
                handleMuteEvent(json)
            } else if (json.has("Event") &&
                    json.getString("Event") == "MeetmeLeave") {
                handleParticipantLeave(json)
            } else {
                // Any other message, including failed or stale responses, only writes an empty
                // debug log.
                Log.d("", "")
            }
        }

        /**
         * A participant is built only for a cached conference. Every field is read with getString,
         * so a missing key throws.
         */
        fun handleParticipantJoin(event: JSONObject) {
            Logger2.log("add participant received")
            val conferenceNumber = event.getString("Meetme")
            val conference = conferences[conferenceNumber]
            conference?.let {
                val identifier = event.getString("Usernum")
                val callerIdName = event.getString("CallerIDname")
                val callerIdNumber = event.getString("CallerIDnum")
                // JoinTime arrives in seconds, so "90" becomes 90000 ms.
                val joinTime = TimeUnit.SECONDS.toMillis(event.getString("JoinTime").toLong())
                val mute = event.getString("Mute") == "Yes"

                // Talk=Yes with Listen=Yes gives ListenAndTalk, and Talk=Yes alone gives Talk.
                // Every other combination, including Talk=No with Listen=No, gives Listen.
                val joinOption = if (event.getString("Talk") == "Yes" && event.getString("Listen") == "Yes") {
                    ConferenceParticipant.JoinOption.ListenAndTalk
                } else if (event.getString("Talk") == "Yes") {
                    ConferenceParticipant.JoinOption.Talk
                } else {
                    ConferenceParticipant.JoinOption.Listen
                }

                val joinRole = if (event.getString("Admin") == "Yes") {
                    ConferenceParticipant.JoinRole.Admin
                } else {
                    ConferenceParticipant.JoinRole.User
                }

                val participant = ConferenceParticipant("", identifier, "", callerIdName, callerIdNumber, joinTime, mute, joinRole, joinOption, "")
                conference.addParticipant(participant)
                // The count is recomputed from the participant collection rather than incremented.
                conference.setParticipantCount(conference.getParticipants().size)
                Logger2.log("participant added to conference " + conference.conferenceNumber)
                notifyConferenceChanged(conference)
                Logger2.log("conference updated. refreshing list")
            }
            // List listeners are notified even when the conference number is not cached.
            notifyConferenceListListeners()
        }
        fun handleParticipantLeave(event: JSONObject) {
            Logger2.log("leave participant received")
            // delete participant
            val conferenceNumber = event.getString("Meetme")
            val conference = conferences[conferenceNumber]
            conference?.let {
                Logger2.log("participant deletion current size " + conference.getParticipants().size)
                // An unknown Usernum leaves the map unchanged, but listeners are still notified.
                conference.getParticipantMap().remove(event.getString("Usernum"))
                conference.setParticipantCount(conference.getParticipants().size)
                Logger2.log("participant deleted size " + conference.getParticipants().size)

                // notify change
                notifyConferenceChanged(conference)
                Logger2.log("conference updated. refreshing list")
            }
            notifyConferenceListListeners()
        }

        fun requestConferenceList() {
            val json = JSONObject()
            // Each request overwrites the pending uuid. If no manager is set, nothing is sent, but
            // the uuid is still stored.
            pendingRequestUuid = UUID.randomUUID().toString()
            json.put("uuid", pendingRequestUuid)
            json.put("cmd", "getMeetme")
            dispatcherManager?.send(json.toString())
            Log.d(logTag, "getMeetMeSent sent")
        }

        fun handleLockEvent(event: JSONObject) {
            Logger2.log("lock conference received")
            val conferenceNumber = event.getString("Meetme")
            val conference = conferences[conferenceNumber]
            conference?.let {
                // Only "on" locks the conference. Any other Status value unlocks it.
                conference.setLocked(event.getString("Status") == "on")
                Logger2.log("conference lock status changed " + conference.conferenceNumber)
                // notify change
                notifyConferenceChanged(conference)
                Logger2.log("conference updated. refreshing list")
            }
            notifyConferenceListListeners()
        }

        fun handleMuteEvent(event: JSONObject) {
            Logger2.log("mute participant received")
            val conferenceNumber = event.getString("Meetme")
            val conference = conferences[conferenceNumber]
            conference?.let {
                // An unknown Usernum changes nothing, yet listeners are still notified.
                conference.participantMap[event.getString("Usernum")]?.muted = event.getString("Status") == "on"
                Logger2.log("participant mute status changed ${conference.conferenceNumber} " +
                        "and participant ${conference.participantMap[event.getString("Usernum")]?.muted}")

                // notify change
                notifyConferenceChanged(conference)
                Logger2.log("conference updated. refreshing list")
            }
            notifyConferenceListListeners()
        }

        /**
         * Each key is a conference number. A cached conference has its participants cleared and
         * rebuilt from the reply. Entries for uncached numbers are parsed and then discarded.
         * Cached conferences missing from the reply keep their old participants.
         */
        fun handleConferenceList(conferenceList: JSONObject) {
            Logger2.log("getMeetMe received")
            val keys = conferenceList.keys()
            for (key in keys) {
                val conferenceNumber = key as String
                val participantsObject = conferenceList.getJSONObject(conferenceNumber)
                val conference = conferences[conferenceNumber]
                conference?.getParticipantMap()?.clear()
                // the "-" entry carries the lock status, the others are participants
                for (userNum in participantsObject.keys()) {
                    val userNumString = userNum as String
                    if (userNumString == "-") {
                        val lockObject = participantsObject.getJSONObject("-")
                        conference?.setLocked(lockObject.getString("lock") == "on")
                        continue
                    }
                    val participantObject = participantsObject.getJSONObject(userNumString)
                    val identifier = participantObject.getString("usernum")
                    val callerIdName = participantObject.getString("calleridname")
                    val callerIdNumber = participantObject.getString("calleridnum")
                    // Same seconds-to-milliseconds conversion as for join events, so "90" becomes
                    // 90000 ms.
                    val joinTime = TimeUnit.SECONDS.toMillis(participantObject.getString("jointime").toLong())
                    val mute = participantObject.getString("muted") == "Yes"

                    // Same mapping as for join events, but this reply uses lowercase keys: talk,
                    // listen and isadmin.
                    val joinOption = if (participantObject.getString("talk") == "Yes" && participantObject.getString("listen") == "Yes") {
                        ConferenceParticipant.JoinOption.ListenAndTalk
                    } else if (participantObject.getString("talk") == "Yes") {
                        ConferenceParticipant.JoinOption.Talk
                    } else {
                        ConferenceParticipant.JoinOption.Listen
                    }

                    val joinRole = if (participantObject.getString("isadmin") == "Yes") {
                        ConferenceParticipant.JoinRole.Admin
                    } else {
                        ConferenceParticipant.JoinRole.User
                    }

                    val participant = ConferenceParticipant("", identifier, "", callerIdName, callerIdNumber, joinTime, mute, joinRole, joinOption, "")
                    conference?.addParticipant(participant)
                }

                conference?.let {
                    // The count is recomputed after the rebuild. A conference whose only entry is
                    // "-" ends with a count of 0.
                    conference.setParticipantCount(conference.getParticipants().size)
                    // notify changes
                    notifyConferenceChanged(conference)
                }
            }
            Logger2.log("conference list updated. refreshing list")
            // Runs once after all conferences are processed, not once per conference.
            notifyConferenceListListeners()
        }
    }
}
