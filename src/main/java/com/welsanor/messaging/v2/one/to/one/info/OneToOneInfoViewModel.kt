/*
 * Backs an info screen for a one-to-one conversation. The conversation is observed from the
 * repository and stored in _mConversation. Messages, mutual groups and the attachment count and
 * index are all derived from it through switchMap chains. The action methods soft-delete the
 * conversation, load contact fields into MutableLiveData, and attach a new user to the
 * conversation, either directly or after a PrepareSMSAccount network call. Every chain reads
 * _mConversation during construction, so initConversation must have assigned it by then.
 */
package com.welsanor.messaging.v2.one.to.one.info

import android.app.Application
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.volley.Response
import com.android.volley.VolleyError
import com.welsanor.contacts.refactor.fetch.FetchContacts
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import unnamed.AvatarLoader
import unnamed.Logger2
import unnamed.NetworkManager

class OneToOneInfoViewModel(
    private val mRepository: MessageDataSource,
    private val context: Application,
    private val arguments: Bundle?
) : ViewModel() {

    val conversationDetails: LiveData<ConversationDetails>
    val messages: LiveData<MutableList<MessageDetails>>
    val mutualGroups: LiveData<List<Long>>
    val totalAttachmentCount: LiveData<Int>
    val lastAttachmentIndex: LiveData<Int>

    var contactName: MutableLiveData<String> = MutableLiveData("")
    var contactJobTitle: MutableLiveData<String> = MutableLiveData("")
    var draft: MutableLiveData<String> = MutableLiveData("")

    private lateinit var _mConversation: LiveData<ConversationDetails>

    /**
     * The arguments must hold a ConversationDetails under "conversation_detail" with a non-null
     * conversation. Otherwise _mConversation is still unassigned when it is read below, and
     * reading a lateinit property before assignment throws.
     */
    init {

        if (arguments != null) {
            if (arguments.getSerializable("conversation_detail") != null) {
                initConversation(arguments.getSerializable("conversation_detail") as ConversationDetails)
            }
        }

        conversationDetails = _mConversation

        // Returning null from a switchMap leaves messages with no source, so it emits nothing
        // while the conversation is absent.
        messages = Transformations.switchMap(_mConversation) { config ->
            val conversation = config?.conversation

            if (conversation != null) {
                mRepository.observeMessagesByConversation(conversation.uid)
            } else {
                null
            }
        }

        // This cast requires the data source to be a MessageRepository. When there is no user, the
        // returned LiveData never gets a value.
        mutualGroups = Transformations.switchMap(_mConversation) { details ->
            val groups = MutableLiveData<List<Long>>()
            if (details != null && details.user != null) {
                groups.value = (mRepository as MessageRepository).getGroupsUidByUserUidAsync(details.user!!.uid)
            }
            groups
        }

        // Counts only attachments that are not audio. For example, [text, image, audio, file]
        // gives 2.
        totalAttachmentCount = Transformations.switchMap(messages) { messages ->

            val count = MutableLiveData<Int>()
            var totalCount = 0

            messages.forEach {
                if (it.attachment != null && !it.attachment!!.isAudio) {
                    ++totalCount
                }
            }

            count.value = totalCount

            count
        }

        // Holds the position of the last non-audio attachment, or -1 if there is none. For [text,
        // image, audio, file], the loop sets it to 1 and then to 3.
        lastAttachmentIndex = Transformations.switchMap(messages) {

            val index = MutableLiveData<Int>()
            index.value = -1
            it.forEachIndexed { idx, message ->
                if (message.attachment != null && !message.attachment!!.isAudio) {
                    index.value = idx
                }
            }

            index

        }

    }

    /**
     * Only a response with success true leads to updateConversation, using the server-issued
     * username. Malformed JSON is logged and otherwise ignored.
     */
    private fun handlePrepareSmsResponse(serverName: String, response: JSONObject) {
        try {
            val success = response.getBoolean("success")

            if (success) {
                val infoJson = response.getJSONObject("info")

                val username = infoJson.getString("username")

                updateConversation(username!!, serverName)
            }
        } catch (e: JSONException) {
            Logger2.log("Error in Parsing PrepareSMSAccount API Response: $e")
        }

    }

    private fun handlePrepareSmsError(e: VolleyError) {
        Toast.makeText(context, R.string.sms_not_supported, Toast.LENGTH_SHORT).show()
        Logger2.log("Error in PrepareSMSAccount API Call: $e")
    }

    /**
     * The server name and number are read before the deletion is launched. The delete runs in a
     * coroutine, so the callback can run before the soft delete completes.
     */
    fun clearConversation(callback: () -> Unit) {

        val serverName: String? = conversationDetails.value?.user?.serverName
        val number = conversationDetails.value?.user?.id

        // Clear Records
        deleteConversationInDatabase()

        Messaging.enableUserNotification(context, number, serverName)
        callback()
    }

    fun deleteConversationInDatabase() {
        viewModelScope.launch {
            _mConversation.value?.conversation?.let {
                mRepository.softDeleteConversation(it)
            }
        }
    }

    /**
     * Does nothing when the conversation has no user id.
     */
    fun loadContactDetails() {
        viewModelScope.launch {

            val conversationId = conversationDetails.value?.user?.id

            Logger2.log("conversation id : %s", conversationId)

            conversationDetails.value?.user?.id?.let {
                Logger2.log("contact id : %s", it)

                // This cast requires the application to be a FrsipApplication.
                val contact = FetchContacts.getContactByImUser(
                    context as FrsipApplication,
                    it
                )

                Logger2.log("contact details : %s", contact)

                Logger2.log("contact department : %s", contact.department)
                Logger2.log("contact jobTitle : %s", contact.jobTitle)

                contactName.value = contact.company
                contactName.value = contact.department
                contactJobTitle.value = contact.jobTitle

            }

        }
    }

    /**
     * Only the first call with a non-null conversation takes effect. Later calls keep observing
     * the original conversation.
     */
    fun initConversation(conversation: ConversationDetails) {
        if (!::_mConversation.isInitialized) {
            conversation.conversation?.let {
                _mConversation = mRepository.observeConversationById(it.uid)
            }
        }
    }

    /**
     * When generateMessagingId is true, the user id comes asynchronously from the
     * PrepareSMSAccount response. Otherwise the number itself is used as the local part.
     */
    fun prepareConversation(number: String, serverName: String, generateMessagingId: Boolean) {
        if (generateMessagingId) {
            val networkManager = NetworkManager.getInstance(context)

            val params = mutableMapOf<String, String>()

            params["target"] = number
            params["type"] = "sms"
            // Sends an empty name when there is no user yet.
            params["name"] = this.conversationDetails.value?.user?.getDisplayName(context) ?: ""

            val request = MessagingRequest(
                networkManager,
                MessagingRequest.MessagingAction.PrepareSMSAccount,
                params,
                null,
                Response.Listener { response ->
                    handlePrepareSmsResponse(serverName, response)
                },
                Response.ErrorListener { error ->
                    handlePrepareSmsError(error)
                }
            )

            networkManager.addToRequestQueue(request)
        } else {
            updateConversation(number, serverName)
        }
    }

    /**
     * First inserts a User built from the local part and server name. Then it links that user to
     * the currently observed conversation. Nothing is linked if the insert returns null or the
     * conversation has no value yet.
     */
    fun updateConversation(localPartJid: String, serverName: String) {
        viewModelScope.launch {

            val newUser = mRepository.insertUser(User(
                id = localPartJid,
                serverName = serverName
            ))

            val conversation = conversationDetails.value?.conversation

            if (newUser != null && conversation != null) {
                mRepository.addNewUserToExistingConversation(newUser.uid, conversation.uid)
            }

        }
    }

    /**
     * Falls back to an empty id when the conversation has no user.
     */
    fun loadAvatar(ivAvatar: ImageView) {
        AvatarLoader.loadDefaultAvatar(
            context,
            ivAvatar,
            _mConversation.value?.user?.id ?: "",
            true
        )
    }

}
