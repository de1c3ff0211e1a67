/*
 * Renames a group conversation from a dialog. The conversation comes from the creation arguments.
 * The rename is first sent to the server as a queued request, and only after the server reports
 * success does the view model broadcast a title message to the group chat and save the new name
 * locally. The caller's listener gets a success text, a generic error when the server's success
 * flag is false, or the network error.
 */
package com.welsanor.messaging.v2.edit.group.name

import android.app.Application
import android.os.Bundle
import com.android.volley.VolleyError
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.source.MessageDataSource
import org.json.JSONObject
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import androidx.lifecycle.ViewModel
import unnamed.CrossSiteExtension
import kotlinx.coroutines.Dispatchers
import org.jxmpp.jid.impl.JidCreate
import unnamed.Logger2
import unnamed.OperationResult
import unnamed.TitleExtension
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.withContext

class EditGroupNameDialogViewModel constructor(
    private val mRepository: MessageDataSource,
    private val context: Application,
    private val arguments: Bundle?,
) : ViewModel() {
    /**
     * Stays uninitialized when the arguments are null or lack "conversation_detail", and then
     * every method that reads it throws.
     */
    private lateinit var _mConversation: ConversationDetails

    init {
        // fetch conversation detail from arguments
        if (arguments != null && !this::_mConversation.isInitialized) {
            if (arguments.getSerializable("conversation_detail") != null) {
                // An unchecked cast, so a serialized value of another type throws
                // ClassCastException here.
                _mConversation = arguments.getSerializable("conversation_detail")
                        as ConversationDetails
            }
        }
    }

    /**
     * Looked up again on each access, so it follows the current connection; it is null when there
     * is no connection.
     */
    val groupChat: MultiUserChat?
        get() {
            val connection = XmppConnectionUtils.getInstance(context).getConnection()
            return connection?.let {
                MultiUserChatManager.getInstanceFor(it).getMultiUserChat(
                    JidCreate.entityBareFrom(_mConversation.group?.getIdWithDomain(context) ?: "")
                )
            }
        }

    /**
     * Sends the new group title to the group chat through an XMPP messaging packet and saves the
     * new name locally.
     */
    private suspend fun sendUpdateMessage(newName: String) {
        val message = Message(
            JidCreate.from(_mConversation.group?.getIdWithDomain(context) ?: ""),
            Message.Type.groupchat
        )
        // Each title message gets a freshly generated stanza id.
        message.stanzaId = Messaging.getInstance().generateMessageId(context)
        message.addExtension(TitleExtension(newName))
        // add CrossSiteExtension if it is not empty
        val domainName = DomainManager.getLocalDomainName(context)
        // The cross-site extension is attached only when a local domain name is configured.
        if (domainName.isNotEmpty()) {
            message.addExtension(CrossSiteExtension(domainName))
        }

        // Sending and the repository write both run on the IO dispatcher. The name is set on the
        // shared group object before it is persisted, so the in-memory conversation also shows the
        // new name.
        withContext(Dispatchers.IO) {
            XmppConnectionUtils.getInstance(context).sendMessage(message, groupChat)
            val group = _mConversation.group
            group?.name = newName
            group?.let { mRepository.updateGroup(it) }
        }
    }

    /**
     * Update group name on the server and XMPP messaging.
     */
    fun updateGroupName(newName: String, listener: ((OperationResult<String>) -> Unit)) {
        val insertArgs: MutableMap<String, String> = HashMap()
        insertArgs["name"] = newName

        val action = MessagingRequest.MessagingAction.GroupNameUpdate

        val whereArgs: MutableMap<String, String> = HashMap()
        // Falls back to an empty id when the conversation has no group.
        whereArgs["unique_id"] = _mConversation.group?.id ?: ""

        val request = MessagingRequest(Messaging.getInstance().getRequestQueue(), action,
            insertArgs, whereArgs,
            object : MessagingRequest.MessagingResponseListener(action) {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    // getBoolean throws JSONException if the response has no "success" key.
                    val result = response.getBoolean("success")
                    if (result) {
                        Logger2.log("Changing group name SUCCESSFUL")
                        // The launch does not wait, so the listener reports success before the
                        // message is sent or saved. The work is dropped if the view model is
                        // cleared first.
                        viewModelScope.launch {
                            sendUpdateMessage(newName)
                        }
                        listener.invoke(OperationResult.SuccessState(context.getString(R.string.name_update_notify)))
                    } else listener.invoke(OperationResult.ErrorState(Exception()))
                }
            },
            NameUpdateErrorRequest(
                action,
                listener,
                context
            )
        )
        Messaging.getInstance().getRequestQueue().addToRequestQueue(request)
    }

    /**
     * Runs the base error handling first, then passes the Volley error to the caller's listener.
     */
    class NameUpdateErrorRequest(
        action: MessagingRequest.MessagingAction, private val listener: ((OperationResult<String>) -> Unit),
        application: Application,
    ) : MessagingRequest.MessagingErrorListener(application, action) {
        override fun onErrorResponse(error: VolleyError) {
            super.onErrorResponse(error)
            listener.invoke(OperationResult.ErrorState(error))
        }
    }
}
