/*
 * Backs a screen of archived conversations by turning the repository's conversation stream into a
 * list of only the user-archived ones, and offers actions to restore, delete or leave them.
 * Setting the reload trigger starts a fresh repository observation, and each emission is filtered
 * before reaching observers. Restore and delete run in the view model's coroutine scope, turning
 * notifications back on for the peer before changing the stored conversation; restore also sends
 * an XMPP unarchive message. Group presence combines participant states from a caller-supplied map
 * keyed by user id into one state value.
 */
package com.welsanor.messaging.v2.archive.list

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.frsiplibrary.presence.State
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.models.DraftLiveData
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.Logger2

/**
 * The repository must be a MessageRepository for the participant lookup, because
 * getGroupParticipants casts it and would throw ClassCastException otherwise.
 */
class ArchiveListViewModel(
    private val mRepository: MessageDataSource,
    private val context: Application
) : ViewModel() {

    private val mutableCount = MutableLiveData<Int>()
    private val mutableFlag = MutableLiveData<Boolean>()
    /**
     * Starts as false so observing conversationList subscribes at once; every later assignment,
     * even a repeated true, reruns the switchMap lambda.
     */
    private val reloadTrigger = MutableLiveData(false)
    val count: LiveData<Int> = mutableCount
    val flag: LiveData<Boolean> = mutableFlag
    val drafts = DraftLiveData.getInstance()
    private var selectedIndex = -1

    /**
     * The elvis default drops entries with no conversation record, so a ConversationDetails whose
     * conversation is null never appears in the list.
     */
    val conversationList: LiveData<List<ConversationDetails>> = Transformations.map(
        Transformations.switchMap(reloadTrigger) {
            mRepository.observeConversations()
        }
    ) { conversationList ->
        conversationList.filter { it.conversation?.isArchivedByUser ?: false }
    }

    private val xmppUtils = XmppMessageUtils.getInstance(context)


        /**
         * Runs synchronously on the calling thread, which for measureGroupPresence is whichever
         * thread calls getGroupPresence.
         */
        fun getGroupParticipants(groupId:Long):List<ParticipantUser>{
          return  (mRepository as MessageRepository).getParticipantsByGroupAsync(groupId)
    }

    fun getGroupPresence(grpId: Long, presencesMap: HashMap<String, JSONObject>): Int {
        return measureGroupPresence(grpId, presencesMap)
    }

    fun getUnarchiveActions(conversationIsGroup:Boolean,conversationGroupId:Long?): Array<String> {
       return arrayOf(context.getString(R.string.unarchive))
    }

    /**
     * LiveData.value may only be set on the main thread, so this must be called from there.
     */
    fun triggerReload() {
        reloadTrigger.value = true
    }


    fun unArchiveConversation(conversationDetails: ConversationDetails,isGroup: Boolean){
        viewModelScope.launch{
            // If the id is null, toString yields the text "null" rather than an empty string, and
            // that text is what the XMPP call receives.
            var targetId: String = ""


            if(isGroup){
                // The lookup runs on the IO dispatcher so repository access leaves the main thread
                // that viewModelScope launches on.
                val group = withContext(Dispatchers.IO) {
                    mRepository.getGroup(
                        conversationDetails.group?.id ?: "",
                        conversationDetails.group?.serverName ?: ""
                    )
                }
                Messaging.getInstance()
                Messaging.enableGroupNotification(
                    context,
                    conversationDetails.group?.id ?: "",
                    conversationDetails.group?.serverName ?: ""
                )

                targetId = conversationDetails.group?.id.toString()
            }else{
                Messaging.enableUserNotification(
                    context,
                    conversationDetails.user?.id ?: "",
                    conversationDetails.user?.serverName ?: ""
                )

                targetId = conversationDetails.user?.id.toString()
            }
            // Runs only when a conversation record exists, but the XMPP unarchive below is sent in
            // either case.
            conversationDetails.conversation?.let { mRepository.unArchiveConversation(it) }

            //xmpp
            var serverName: String =""

            // Picks the server name from the same side, group or user, as targetId, so both values
            // name one peer.
            if(isGroup){
                serverName =  conversationDetails.group?.serverName ?: ""
            }else{
                serverName =  conversationDetails.user?.serverName ?: ""
            }


                xmppUtils.unarchiveMessage(
                    context,
                    targetId,
                    serverName,
                    isGroup
                )
        }
    }


    /**
     * The delete is soft; for groups it also clears the group's notification flag, using the group
     * fetched on the IO dispatcher.
     */
    private fun deleteConversation(isGroup: Boolean,conversationDetails: ConversationDetails) {
        viewModelScope.launch {
            if (!isGroup) {
                Messaging.enableUserNotification(
                    context,
                    conversationDetails.user?.id ?: "",
                    conversationDetails.user?.serverName ?: ""
                )
            } else {
                val group = withContext(Dispatchers.IO) {
                    mRepository.getGroup(
                        conversationDetails.group?.id ?: "",
                        conversationDetails.group?.serverName ?: ""
                    )
                }
                val messaging = Messaging.getInstance()
                Messaging.enableGroupNotification(
                    context,
                    conversationDetails.group?.id ?: "",
                    conversationDetails.group?.serverName ?: ""
                )
                messaging.setGroupNotificationFlag(context, group, false)
            }
            conversationDetails.conversation?.let { mRepository.softDeleteConversation(it) }
        }
    }

    /**
     * The dialog appears only when the lookup finds a group; a null result ends the coroutine
     * silently.
     */
    private fun leaveGroup(targetId: String, serverName: String, activity: Activity) {
        viewModelScope.launch {
            val group = withContext(Dispatchers.IO) {
                mRepository.getGroup(targetId, serverName)
            }
            group?.let {
                Messaging.getInstance().showLeaveGroupDialog(activity, it)
            }
        }

    }

    /**
     * Scans the current list snapshot, returning -1 when nothing has loaded yet or no entry
     * matches; entries without a conversation record are matched by user id.
     */
    fun indexOfConversation(id: String): Int {
        conversationList.value?.forEachIndexed { i, c ->
            if (c.conversation?.isGroup == true) {
                if (id == c.group?.id) return i
            } else {
                if (id == c.user?.id) return i
            }
        }
        return -1
    }

    // An available participant wins at once; otherwise break ranks above off work, which ranks above offline.
     private fun measureGroupPresence(grpId: Long, presencesMap: HashMap<String, JSONObject>) : Int {
        Logger2.debug("measureGroupPresence grpId : %s", grpId)
        // Stays 0 when no other participant has an entry with a recognized state.
        var result = 0
        val selfJid = Messaging.getInstance().getSafeJid(context)
        val participantUsers = getGroupParticipants(grpId)
        Logger2.debug("get participantUsers for grpId : %s", grpId)

        for (participantUser in participantUsers) {

            val userId = participantUser.user.id

            // Skips the signed-in user's own entry and any participant absent from the map.
            if (presencesMap.containsKey(userId) && userId != selfJid) {

                val presenceObject = presencesMap[userId]
                // This is null only when the map holds a null value for the id; a missing or
                // non-integer "state" makes getInt throw.
                val presenceState = presenceObject?.getInt("state")

                if (presenceState == null)
                    continue

                if (
                    presenceState == State.AVAILABLE.state
                ) {
                    Logger2.info("return Presence AVAILABLE grpId : %s, userId : %s", grpId, userId)
                    return State.AVAILABLE.state
                }

                // LONG_BREAK is folded into BREAK, so the result never reports LONG_BREAK.
                if (presenceState == State.BREAK.state ||
                    presenceState == State.LONG_BREAK.state
                ) {
                    result = State.BREAK.state
                    continue
                }


                // The guards keep a higher rank from being overwritten: states OFFLINE, OFF_WORK,
                // BREAK, OFFLINE yield OFFLINE, then OFF_WORK, then BREAK, and the last OFFLINE
                // leaves BREAK.
                if (
                    presenceState == State.OFF_WORK.state && result != State.BREAK.state
                ) {
                    result = State.OFF_WORK.state
                    continue
                }

                if (
                    presenceState == State.OFFLINE.state && result != State.OFF_WORK.state &&
                    result != State.BREAK.state
                ) {
                    result = State.OFFLINE.state
                    continue


                }



            }
        }
        // Reached only when no participant was AVAILABLE, so the logged value is BREAK, OFF_WORK,
        // OFFLINE or 0.
        Logger2.info("return Presence  grpId : %s, State : %s", grpId, result)
        return result
    }

}
