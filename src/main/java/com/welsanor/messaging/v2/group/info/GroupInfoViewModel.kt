/*
 * Backs a group info screen. It takes a ConversationDetails from the arguments Bundle and observes
 * that conversation in the repository. It derives participants, the group row, messages and
 * attachment counts through switchMap chains, so every new conversation emission re-subscribes
 * them. Kick and make-admin post a request on the shared Messaging queue. Only on a success
 * response do they send XMPP stanzas to the group room and update local participant rows on the IO
 * dispatcher. Deleting soft-deletes the conversation in a coroutine and re-enables group
 * notifications.
 */
package com.welsanor.messaging.v2.group.info

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.extensions.CommandExtension
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.json.JSONObject
import unnamed.AvatarLoader
import unnamed.CrossSiteExtension
import org.jxmpp.jid.impl.JidCreate
import unnamed.KickExtension
import unnamed.KickedExtension
import unnamed.Logger2

class GroupInfoViewModel(
    private val mRepository: MessageDataSource,
    private val context: Application,
    arguments: Bundle?
) : ViewModel() {
    /**
     * Set by initConversation, and the init block reads it right after. The Bundle must therefore
     * hold a ConversationDetails under conversation_detail with a non-null conversation, or
     * construction throws UninitializedPropertyAccessException.
     */
    private lateinit var _mConversation: LiveData<ConversationDetails>
    private val _mParticipants: LiveData<List<ParticipantUser>>
    private val _mGroup: LiveData<Group>
    val messages: LiveData<List<MessageDetails>>
    val totalAttachmentCount: LiveData<Int>
    val lastAttachmentIndex: LiveData<Int>
    private val arguments: Bundle?
    val conversationDetailsLive: LiveData<ConversationDetails>
    val participants: LiveData<List<ParticipantUser>>
    val group: LiveData<Group>

    /**
     * Snapshot of the observed conversation, null until the repository LiveData has emitted.
     */
    val conversationDetails: ConversationDetails?
        get() = _mConversation.value

    /**
     * Non-null read of the participant list that throws if the list has not loaded, so call it
     * only after participants has emitted.
     */
    val participantsValue: List<ParticipantUser>
        get() = participants.value!!

    /**
     * Uses the first participant whose user isSelf and returns its admin flag. It returns false
     * when the list is unloaded or the current user is absent.
     */
    val isCurrentUserAdmin: Boolean
        get() {
            participants.value?.find {
                it.user?.isSelf(context) == true
            }?.let {
                return it.participant.isAdmin
            }
            return false
        }

    /**
     * Looks up the group's room on the current XMPP connection using the group's domain-qualified
     * id, and returns null when there is no connection.
     */
    val multiUserChat: MultiUserChat?
        get() {
            val _connection: XMPPConnection? = XmppConnectionUtils.getInstance(context).connection
            if (_connection != null) {
                val multiUserChatManager = MultiUserChatManager.getInstanceFor(_connection)
                val id = group.value?.getIdWithDomain(context) ?: ""
                return multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(id))
            }
            return null
        }

    init {
        this.arguments = arguments
        arguments?.let {
            if (it.getSerializable("conversation_detail") != null) {
                initConversation(it.getSerializable("conversation_detail") as ConversationDetails)
            }
        }
        conversationDetailsLive = _mConversation
        // switchMap drops the previous repository source whenever the conversation changes. A
        // conversation without a group gets an empty MutableLiveData that never emits.
        _mParticipants = _mConversation.switchMap { conversation ->
            conversation?.group?.let { group ->
                mRepository.observeParticipantsByGroup(group.uid)
            } ?: MutableLiveData()
        }
        participants = _mParticipants
        _mGroup = _mConversation.switchMap { conversation ->
            conversation?.group?.let { group ->
                mRepository.observeGroup(group.uid, group.serverName ?: "")
            } ?: MutableLiveData()
        }
        group = _mGroup
        // Messages follow the conversation row's own uid, not the group's uid.
        messages = _mConversation.switchMap { conversation ->
            conversation?.conversation?.let { conversation1 ->
                mRepository.observeMessagesByConversation(conversation1.uid)
            } ?: MutableLiveData()
        }
        // Counts messages that have an attachment that is not audio, so [text, image, audio, file]
        // gives 2.
        totalAttachmentCount = messages.switchMap { messages ->
            val count = MutableLiveData<Int>()
            var total = 0
            messages.forEach {
                if (it.attachment != null && it.attachment?.isAudio == false) {
                    total++
                }
            }
            count.value = total
            count
        }
        // Holds the index of the last non-audio attachment, or -1 when there is none. Each match
        // overwrites the value, so [text, image, audio, file] ends at 3.
        lastAttachmentIndex = messages.switchMap { messages ->
            val count = MutableLiveData<Int>()
            count.value = -1
            messages.forEachIndexed { index, it ->
                if (it.attachment != null && it.attachment?.isAudio == false) {
                    count.value = index
                }
            }
            count
        }
    }

    /**
     * Reads id and serverName before deletion starts. The soft delete runs in a launched
     * coroutine, so callback can fire before the row is written.
     */
    fun deleteGroup(callback: () -> Unit) {
        val groupIdWithDomain = group.value?.serverName
        val groupId = group.value?.id
        deleteConversationInDatabase()

        Messaging.enableGroupNotification(context, groupId, groupIdWithDomain)
        callback.invoke()
    }

    /**
     * Does nothing if the conversation has not emitted yet or carries no conversation row.
     */
    fun deleteConversationInDatabase() {
        viewModelScope.launch {
            _mConversation.value?.conversation?.let { conversation ->
                mRepository.softDeleteConversation(conversation)
            }
        }
    }

    fun getParticipant(position: Int): ParticipantUser? {
        // Returns null when the list is unloaded, and an out-of-range position throws.
        return participants.value?.get(position)
    }

    fun initConversation(conversation: ConversationDetails) {
        // Only the first call takes effect, so later calls cannot swap the observed conversation.
        // A ConversationDetails without a conversation leaves the field unset.
        if (!::_mConversation.isInitialized) {
            conversation.conversation?.let {
                _mConversation = mRepository.observeConversationById(it.uid)
            }
        }
    }

    fun hasLocalMessages(): Boolean {
        // Requires the data source to be a MessageRepository, or the cast throws. Returns what
        // isMemberOfGroupAsync reports for the group uid, using -1 before the group has loaded.
        return (mRepository as MessageRepository).isMemberOfGroupAsync(group.value?.uid ?: -1)
    }

    fun kickUser(position: Int) {
        val actionParams = HashMap<String, String>()
        // The participant is captured now, so the success handler acts on this member even if the
        // list changes before the response.
        val participant = participants.value?.get(position)
        val removeUser = participant?.user
        actionParams["unique_id"] = group.value?.id ?: ""

        // Cross-site users are sent as id@serverName, so u1 on siteB becomes u1@siteB. Local users
        // go by bare id.
        val userJid = if (participant != null && removeUser != null && removeUser.isCrosssite(context))
            "${removeUser.id}@${removeUser.serverName}"
        else participant?.user?.id ?: ""
        actionParams["username"] = userJid

        val action = MessagingRequest.MessagingAction.GroupMemberRemove
        val _listener = object : MessagingRequest.MessagingResponseListener(action) {
            override fun onResponse(response: JSONObject) {
                super.onResponse(response)
                if (response.getBoolean("success")) {
                    // Runs only after the server reports success, and does the stanza sends and
                    // the repository delete off the main thread.
                    viewModelScope.launch(Dispatchers.IO) {
                        if (_mConversation.value == null) return@launch
                        val participantJid = DomainManager.buildJidWithHost(
                            context, participant?.user?.id ?: "",
                            participant?.user?.serverName ?: ""
                        )
                        val _id = group.value?.getIdWithDomain(context) ?: ""
                        // Room-wide notice of the kick. The group's server name goes into
                        // KickExtension only when DomainManager has domains configured.
                        val _message = Message(JidCreate.from(_id), Message.Type.groupchat)
                        if (DomainManager.hasDomains(context)) {
                            val _serverName = group.value?.serverName ?: ""
                            _message.addExtension(KickExtension(participantJid, _serverName))
                        } else {
                            _message.addExtension(KickExtension(participantJid))
                        }
                        _message.stanzaId = Messaging.getInstance().generateMessageId(context)

                        XmppConnectionUtils.getInstance(context).sendMessage(_message, multiUserChat)
                        // The local participant row is removed after the room notice has been
                        // handed to sendMessage.
                        participant?.participant?.let { mRepository.deleteParticipant(it) }
                        // A separate normal-type message addressed to the removed user, carrying
                        // the room id in KickedExtension.
                        val kickedMessage = Message(JidCreate.from(participantJid), Message.Type.normal)
                        if (DomainManager.hasDomains(context)) {
                            val _serverName = group.value?.serverName
                            kickedMessage.addExtension(KickedExtension(_id, _serverName))
                        } else {
                            kickedMessage.addExtension(KickedExtension(_id))
                        }

                        // add CrossSiteExtension
                        val localDomainName = DomainManager.getLocalDomainName(context)
                        if (localDomainName.isNotEmpty()) {
                            kickedMessage.addExtension(CrossSiteExtension(localDomainName))
                        }
                        kickedMessage.stanzaId = Messaging.getInstance().generateMessageId(context)
                        // Sent with no MultiUserChat, unlike the room notice above.
                        XmppConnectionUtils.getInstance(context).sendMessage(kickedMessage, null)
                    }
                }
            }
        }

        val errorListener = KickUserErrorListener(action, context)
        // Both listeners are bound to the same action. The request joins Messaging's shared queue
        // and the method returns at once.
        val request = MessagingRequest(Messaging.getInstance().requestQueue, action, null, actionParams, _listener, errorListener)
        Messaging.getInstance().requestQueue.addToRequestQueue(request)
    }

    fun openGroupChat(activity: Activity) {
        // Shows Messaging's leave-group dialog for the current group value, which is null if the
        // group has not loaded.
        Messaging.getInstance().showLeaveGroupDialog(activity, _mGroup.value)
    }

    fun makeUserAdmin(position: Int) {
        val actionParams = HashMap<String, String>()

        val participant = participants.value?.get(position)
        actionParams["unique_id"] = group.value?.id ?: ""
        // Unlike kickUser, this sends the plain user id with no server-name suffix for cross-site
        // users.
        actionParams["username"] = participant?.user?.id ?: ""
        val action = MessagingRequest.MessagingAction.GroupMemberToAdmin
        val _listener = object : MessagingRequest.MessagingResponseListener(action) {
            override fun onResponse(response: JSONObject) {
                super.onResponse(response)
                if (response.getBoolean("success")) {
                    viewModelScope.launch(Dispatchers.IO) {
                        if (_mConversation.value == null) {
                            Logger2.log("ChatRoom does not have MUC")
                        } else {
                            val id = group.value?.getIdWithDomain(context) ?: ""
                            val _message = Message(
                                JidCreate.from(id),
                                Message.Type.groupchat
                            )
                            // An UPDATE_GROUP command with no payload, sent to the room before the
                            // local row changes.
                            _message.addExtension(
                                CommandExtension(
                                    CommandExtension.CommandType.UPDATE_GROUP,
                                    null
                                )
                            )
                            XmppConnectionUtils.getInstance(context)
                                .sendMessage(_message, multiUserChat)

                            // The local row is marked admin and then passed to updateParticipant.
                            if (participant?.participant != null) {
                                // Mutates the captured row in place before persisting it.
                                participant.participant.isAdmin = true
                                mRepository.updateParticipant(participant.participant)
                            }
                        }
                    }
                }
            }
        }

        val errorListener =
            MakeAdminErrorListener(action, context)
        val request = MessagingRequest(
            Messaging.getInstance().requestQueue,
            action,
            null, actionParams, _listener, errorListener
        )
        Messaging.getInstance().requestQueue.addToRequestQueue(request)
    }

    fun loadAvatar(ivAvatar: ImageView) {
        // Keyed by the conversation's group id, with messaging_icon_04 as the fallback image.
        AvatarLoader.loadAvatar(
            context, ivAvatar,
            _mConversation.value?.group?.id ?: "",
            R.drawable.messaging_icon_04, true
        )
    }
}
