/*
 * Backs a conversation list screen by turning the repository's conversation stream into a filtered
 * list, setting title and options state per tab, and acting on single conversations. Each value
 * set on loadTrigger makes switchMap subscribe again to observeConversations, and the map step
 * filters every emitted list. Group presence is reduced from a caller-supplied map of presence
 * JSON objects keyed by user id. Archive, delete and leave run in viewModelScope coroutines, with
 * group lookups moved to Dispatchers.IO.
 */
package com.welsanor.messaging.v2.conversation.list

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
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
import unnamed.AppUtils
import unnamed.Logger2

class ConversationListViewModel(private val mRepository: MessageRepository, context: Application) : ViewModel() {

    private val application = context
    /**
     * Holds -1 until selectTab runs; an index outside 0 to 5 is still stored here but leaves the
     * title and options flag unchanged.
     */
    var tab = -1
    private val titleResId = MutableLiveData<Int>()
    private val optionsFlag = MutableLiveData<Boolean>()
    fun getOptionsFlagLiveData(): LiveData<Boolean> = optionsFlag
    /**
     * Setting any value, even false again, is dispatched to the switchMap below, which then swaps
     * to a fresh observeConversations source.
     */
    val loadTrigger = MutableLiveData(false)
    /**
     * Read once at construction and used both to hide the current user's own conversation and as
     * the reference in that filter.
     */
    val currentUserId: String = Messaging.getCurrentUser(context).id

    val conversationList: LiveData<List<ConversationDetails>>
    val title: LiveData<Int>
        get() = titleResId
    val draft : DraftLiveData
    private val xmppUtils: XmppMessageUtils

    init {
        // conversationList only holds a value while something observes it, so indexOfConversation
        // sees null and returns -1 before the first emission.
        conversationList = loadTrigger.switchMap {
            mRepository.observeConversations()
        }.map { allConversations ->
            val filteredConversations = ArrayList<ConversationDetails>()
            for (conversation in allConversations) {
                // A missing conversation record is treated like a deleted or archived one
                if (AppUtils.isDisabledFeature(application)) {
                    if (conversation.conversation?.isDeletedByUser != false
                            || conversation.conversation?.isArchivedByUser != false // check for conversation is archived or not
                            || conversation.user?.id == currentUserId
                    ) {
                        continue
                    }
                } else {
                    if (conversation.conversation?.isDeletedByUser != false
                            ||  conversation.user?.id == currentUserId) {
                        continue
                    }
                }
                filteredConversations.add(conversation)
            }
            filteredConversations
        }
        draft = DraftLiveData.getInstance()
        xmppUtils = XmppMessageUtils.getInstance(context)
    }

    fun setTitleAndOptions(resId: Int, navigationEnabled: Boolean) {
        titleResId.value = resId
        optionsFlag.value = navigationEnabled
    }

    fun selectTab(index: Int) {
        tab = index
        when (tab) {
            0 -> setTitleAndOptions(R.string.chat, false)
            1 -> setTitleAndOptions(R.string.messages, false)
            2 -> setTitleAndOptions(R.string.private_group, true)
            3 -> setTitleAndOptions(R.string.public_group, true)
            4 -> setTitleAndOptions(R.string.forward_message_to, false)
            5 -> setTitleAndOptions(R.string.share_to, false)
        }
    }

    // No-op.
    fun refresh() {}

    /**
     * Linear search over the last emitted list: group conversations match on group id, others on
     * user id, and the first match wins.
     */
    fun indexOfConversation(id: String): Int {
        for ((index, conversation) in (conversationList.value ?: listOf()).withIndex()) {
            if (conversation.conversation?.isGroup == true) {
                if (id == conversation.group?.id) {
                    return index
                }
            } else {
                if (id == conversation.user?.id) {
                    return index
                }
            }
        }
        return -1
    }

    private fun getParticipants(groupId: Long): List<ParticipantUser> {
        return (mRepository as MessageRepository).getParticipantsByGroupAsync(groupId)
    }
    /**
     * A null group id is passed to the repository as -1L.
     */
    fun canExitGroup(groupId: Long?): Boolean {
        return (mRepository as MessageRepository).isMemberOfGroupAsync(groupId ?: -1L)
    }
    fun getGroupPresenceState(grpId: Long, presencesMap: HashMap<String, JSONObject>): Int {
        return measureGroupPresence(grpId, presencesMap)
    }
    /**
     * Returns AVAILABLE as soon as any member is available; otherwise it keeps the highest-ranked
     * state seen, ranked BREAK (which LONG_BREAK also maps to), then OFF_WORK, then OFFLINE, then
     * the starting 0. For example, members reporting OFFLINE, OFF_WORK and LONG_BREAK give
     * OFFLINE, then OFF_WORK, then BREAK, and BREAK is returned whatever the order.
     */
    private fun measureGroupPresence(grpId: Long, array: HashMap<String, JSONObject>): Int {
        Logger2.info("measureGroupPresence grpId : %s", grpId)
        var mainPresenceState = 0

        val currentUserJid = Messaging.getInstance().getSafeJid(application)
        val grpMembers = getParticipants(grpId)
        Logger2.info("get participantUsers for grpId : %s", grpId)

        for (item in grpMembers) {
            var userId = item.user.id

            // Skips the current user and members with no entry in the map, so a group whose
            // members are all absent returns 0.
            if(array.containsKey(userId) && userId != currentUserJid) {
                // get state from incoming presence
                val presenceState: Int? = array[userId]?.getInt("state")

                if(presenceState == State.AVAILABLE.state) {
                    Logger2.debug("return Presence AVAILABLE grpId : %s, userId : %s", grpId, userId)
                    return State.AVAILABLE.state
                }

                else if(presenceState == State.BREAK.state || presenceState == State.LONG_BREAK.state) {
                    mainPresenceState = State.BREAK.state
                }

                else if(presenceState == State.OFF_WORK.state) {
                    mainPresenceState =
                        (if (mainPresenceState != State.BREAK.state) {
                            State.OFF_WORK.state
                        } else {
                            mainPresenceState
                        })
                }

                else if(presenceState == State.OFFLINE.state) {
                    mainPresenceState = (if (mainPresenceState != State.OFF_WORK.state
                        && mainPresenceState != State.BREAK.state) {
                        State.OFFLINE.state
                    } else {
                        mainPresenceState
                    })
                }
            }
        }

        Logger2.debug("return Presence  grpId : %s, State : %s", grpId, mainPresenceState)
        return mainPresenceState
    }

    /**
     * Produces at most two labels: one archive-or-clear label for direct chats and for groups the
     * user can't exit, and for exitable groups "exit group" followed by "archive" only when the
     * feature check is true.
     */
    fun getMenuItems(isGroup: Boolean, groupId: Long?): Array<String> {
        var menuItems: Array<String> = arrayOf()
        if (!isGroup) {
            val stringValue = if (AppUtils.isDisabledFeature(application)) application.getString(R.string.archive) else application.getString(R.string.clear_conversation)
            menuItems = menuItems + stringValue
        } else {
            if (canExitGroup(groupId)) {
                menuItems = menuItems + application.getString(R.string.exit_group)
                if (AppUtils.isDisabledFeature(application)) {
                    menuItems = menuItems + application.getString(R.string.archive)
                }
            } else {
                val stringValue = if (AppUtils.isDisabledFeature(application)) application.getString(R.string.archive) else application.getString(R.string.clear_conversation)
                menuItems = menuItems + stringValue
            }
        }
        return menuItems
    }
    /**
     * Re-enables notifications for the user or group first, then marks the local conversation
     * archived if the record exists, and finally asks xmppUtils to archive on the server using the
     * id and the group's or user's server name.
     */
    fun archiveConversation(conversationDetails: ConversationDetails, isGroup: Boolean) {
        var userJid = ""
        viewModelScope.launch {
            if (!isGroup) {
                Messaging.enableUserNotification(
                    application,
                    conversationDetails.user?.id ?: "",
                    conversationDetails.user?.serverName ?: ""
                )
                userJid = conversationDetails.user?.id.toString()
            } else {
                // Waits on the IO dispatcher for the group lookup before the notification is
                // re-enabled.
                withContext(Dispatchers.IO) {
                    mRepository.getGroup(
                        grpId = conversationDetails.group?.id ?: "",
                        serverName = conversationDetails.group?.serverName ?: ""
                    )
                }
                //Enable notification on group
                Messaging.getInstance().apply {
                    Messaging.enableGroupNotification(application, conversationDetails.group?.id ?: "", conversationDetails.group?.serverName ?: "")
                }
                userJid = conversationDetails.group?.id.toString()
            }
            // Skipped when there is no conversation record, but the server archive call below
            // still runs.
            conversationDetails.conversation?.let {
                mRepository.archiveConversation(it)
            }
            val domain =
                if (isGroup) {
                    conversationDetails.group?.serverName
                } else {
                    conversationDetails.user?.serverName
                }
            // A missing server name is sent as an empty string.
            xmppUtils.archiveMessage(application, userJid, domain ?:"", isGroup)
        }
    }

    /**
     * Unlike archiveConversation, this makes no server call: it only re-enables notifications and
     * soft-deletes the local record.
     */
    fun deleteConversation(conversationDetails: ConversationDetails, isGroup: Boolean) {
        viewModelScope.launch {
            if (!isGroup) {
                //Enable notification on user
                Messaging.enableUserNotification(
                    application,
                    conversationDetails.user?.id ?: "",
                    conversationDetails.user?.serverName ?: ""
                )
            } else {
                // The looked-up group is passed to setGroupNotificationFlag with false after group
                // notifications are re-enabled.
                val grp = withContext(Dispatchers.IO) {
                    mRepository.getGroup(
                        grpId = conversationDetails.group?.id ?: "",
                        serverName = conversationDetails.group?.serverName ?: ""
                    )
                }
                //Enable notification on group
                Messaging.getInstance().apply {
                    Messaging.enableGroupNotification(application, conversationDetails.group?.id ?: "", conversationDetails.group?.serverName ?: "")
                    setGroupNotificationFlag(application, grp, false)
                }
            }
            conversationDetails.conversation?.let {
                mRepository.softDeleteConversation(it)
            }
        }
    }

    /**
     * Looks up the group off the main thread, then shows the leave dialog back on the
     * viewModelScope dispatcher; if no group is found, nothing is shown, and the activity stays
     * referenced until the coroutine ends.
     */
    fun leaveGroup(activity: Activity, targetId: String, serverName: String) {

        viewModelScope.launch {
            val grp = withContext(Dispatchers.IO) {
                mRepository.getGroup(
                    grpId = targetId,
                    serverName = serverName
                )
            }

            if (grp != null) {
                Messaging.getInstance().showLeaveGroupDialog(activity, grp)
            }
        }
    }
}
