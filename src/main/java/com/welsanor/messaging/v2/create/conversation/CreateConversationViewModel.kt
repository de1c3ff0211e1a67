/*
 * Backs a contact picker that, depending on conversationType from the args Bundle, opens a
 * one-to-one conversation, collects members for a new group, or adds one member to an existing
 * group. Search text flows through searchKeyword into imUsers, which asks MessagingApplication for
 * the contacts of the current tab. Picks land in selectedImUsers, and users with an SMS identity
 * first go through a PrepareSMSAccount request. Group creation runs a GroupCreate REST request,
 * then createGroupOnServer sets up the XMPP room, sends invites and stores the group locally
 * before the callback opens it. setCreateConversationCallback must be called before any of these
 * flows, and the creatingGroup flag blocks a second creation while one is running.
 */
package com.welsanor.messaging.v2.create.conversation

import android.app.Application
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.android.volley.VolleyError
import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.extensions.GroupPacketExtension
import com.welsanor.messaging.extensions.MUCExtension
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.xdata.Form
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import androidx.lifecycle.viewModelScope
import unnamed.CrossSiteExtension
import unnamed.DeviceFeatures
import unnamed.Logger2
import unnamed.ImUser
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import unnamed.NetworkManager
import unnamed.AppUtils
import unnamed.ViewUtils
import unnamed.MemberLimits
import unnamed.IdGenerator

/**
 * Built with the repository for local rows, the application (used as a context and cast to
 * MessagingApplication), and an optional args Bundle that is read once for conversationType.
 */
class CreateConversationViewModel(
    private val repository: MessageRepository,
    private val application: Application,
    private val args: Bundle?
) : ViewModel() {

    /**
     * Implemented by the hosting screen. finish runs after a single-member invite,
     * onGroupCreationStarted runs with the generated room id before the GroupCreate request, and
     * launchConversation runs once the conversation rows are stored.
     */
    interface CreateConversationCallback {
        /**
         * Create Conversation Activity specific stuff.
         */
        fun finish()

        /**
         * Get notified for Create Group Event.
         *
         * @param randomUniqueGroupIdentifier Unique Identifier of the group.
         */
        fun onGroupCreationStarted(
            randomUniqueGroupIdentifier: String
        )

        /**
         * Launch Conversation Screen
         *
         * @param conversationDetails Conversation to be shown.
         */
        fun launchConversation(
            conversationDetails: ConversationDetails
        )
    }

    /**
     * This is lateinit, so any flow that reaches finish, onGroupCreationStarted or
     * launchConversation before setCreateConversationCallback throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onCreateConversationCallback: CreateConversationCallback

    fun setCreateConversationCallback(callback: CreateConversationCallback) {
        this.onCreateConversationCallback = callback
    }

    /**
     * Existing group for the add-member mode. Its id is sent as unique_id in GroupMemberAdd and is
     * used as the room name for the follow-up invite, so setGroup must be called before that mode
     * is used.
     */
    private var group: Group = Group()
    /**
     * Raw text from the screen. It is only trimmed and checked for emptiness in
     * createGroupConversation.
     */
    private var groupName: String = ""
    /**
     * Starts empty, so an observer of imUsers gets a first query with an empty keyword.
     */
    private val searchKeyword = MutableLiveData("")
    private val searchKeywordLive: LiveData<String> = searchKeyword
    /**
     * Has no initial value. Until onTabSelected sets a tab, the imUsers mapping falls into its
     * else branch.
     */
    private val tabSelection: MutableLiveData<TabType> = MutableLiveData()
    private val tabSelectionLive: LiveData<TabType> = tabSelection

    /**
     * Recomputed only when searchKeyword emits. The tab is read at that moment, so switching tabs
     * alone does not re-query until the keyword is set again. LiveData.map runs this lambda on the
     * main thread.
     */
    private val imUsers: LiveData<ArrayList<ImUser>> = searchKeywordLive.map { _ ->
        var listResult: ArrayList<ImUser> =
            when (tabSelectionLive.value) {
                // The System tab picks between two application queries, archived or unread
                // conversations, using the DeviceFeatures system-contacts flag. Both queries
                // receive the current keyword.
                TabType.System -> {
                    if (DeviceFeatures.isSystemContactsEnabled(application))
                        (application as MessagingApplication).getArchivedConversations(imUsersKeyword())
                    else
                        (application as MessagingApplication).getUnreadConversations(
                            imUsersKeyword()
                        )
                }
                TabType.Native -> {
                    (application as MessagingApplication).getGroupConversations(imUsersKeyword())
                }
                TabType.Corporate -> {
                    (application as MessagingApplication).searchCorporateContacts(imUsersKeyword())
                }
                else -> {
                    // Reached when no tab has been selected yet, because tabSelection starts null.
                    Logger2.error("Invalid TabType. Showing system contacts by default.")
                    (application as MessagingApplication).getArchivedConversations(imUsersKeyword())
                }
            }

        // When nothing matches and the keyword passes PhoneNumberUtils.isGlobalPhoneNumber, a
        // single ImUser is built from the typed number with its SMS flag set. This lets the user
        // pick a number that is not a saved contact.
        if (listResult.size == 0) {
            imUsersKeyword()?.let { keyword ->
                if (PhoneNumberUtils.isGlobalPhoneNumber(keyword)) listResult.add(ImUser(
                    "",
                    "",
                    keyword
                ).also { imUser -> imUser.setSmsFlag(true) })
            }
        }

        return@map listResult
    }

    fun getImUsers(): LiveData<ArrayList<ImUser>> = imUsers
    fun getSearchKeywordLive(): LiveData<String> = searchKeywordLive
    private var selectedImUsers: MutableLiveData<ArrayList<ImUser>> = MutableLiveData()
    /**
     * Read once when the view model is built. A null value stops createGroupConversation early,
     * and every send uses a safe call, so with no connection the stanzas are simply skipped.
     */
    var xmppConnection: XMPPConnection? =
        Messaging.getRawConnection(application)

    /*
        Check for Group Creation Started.
     */
    private var creatingGroup: Boolean = false

    /**
     * Receives validation and member-limit messages through postValue, so it can be written from
     * any thread. The screen observes it via getErrorMessageLive.
     */
    private var errorMessages = MutableLiveData<String>()

    var selectedUsers: ArrayList<User> = ArrayList()

    var participants: ArrayList<ParticipantUser> = ArrayList()

    private fun imUsersKeyword(): String? = searchKeywordLive.value

    /**
     * Send Group Invite via CrossSiteExtension GroupInvitation.
     *
     * @param newId Random Room Name.
     * @param inviteUser User to whom we are sending an invitation.
     */
    @Throws(
        InterruptedException::class,
        SmackException.NotConnectedException::class
    )
    /**
     * Sends two stanzas for one new member. The first is a groupchat message to the room carrying
     * an INVITE map from the invitee's JID to a server name. The second is a normal message to the
     * invitee carrying the room JID and the first stanza's id. The screen is then finished. Only
     * the GroupMemberAdd success handler calls this.
     */
    private fun sendGroupInvite(
        newId: String,
        inviteUser: User
    ) {
        // The room address is derived from newId, the existing group's unique id.
        val roomJid = Messaging.getConferenceJid(
            application,
            newId
        )
        val message =
            org.jivesoftware.smack.packet.Message(
                JidCreate.from(
                    roomJid!!
                ), Message.Type.groupchat
            )
        // This id is stored on the room message and also placed in the direct invite, so both
        // stanzas carry the same reference.
        val stanzaId = Messaging.getInstance()
            .generateMessageId(application)
        message.stanzaId = stanzaId
        val inviteChange = HashMap<String, String>()
        val isCrossSite = DomainManager.hasDomains(application)
        // The invitee's server name is filled in only when cross-site domains are configured;
        // otherwise the value is an empty string.
        inviteChange[inviteUser.getJid(
            application
        )] =
            if (isCrossSite) inviteUser.serverName else ""
        val groupServerName =
            DomainManager.getLocalDomainName(application)
        val groupInviteExtension = GroupPacketExtension(
            GroupPacketExtension.GroupAction.INVITE,
            inviteChange,
            isCrossSite
        )
        // The CrossSiteExtension is attached only when a local domain name exists, here and for
        // the direct message below.
        if (groupServerName.isNotEmpty()) {
            message.addExtension(CrossSiteExtension(groupServerName))
        }
        message.addExtension(groupInviteExtension)
        xmppConnection?.sendStanza(message)
        /*
            Now Sending on Single User.
         */
        val singleUserMessage =
            org.jivesoftware.smack.packet.Message(
                JidCreate.from(
                    inviteUser.getJid(application)
                ), Message.Type.normal
            )
        singleUserMessage.stanzaId =
            Messaging.getInstance().generateMessageId(application)
        if (groupServerName.isNotEmpty()) {
            singleUserMessage.addExtension(
                CrossSiteExtension(
                    groupServerName
                )
            )
        }
        // The direct invite carries the local domain name when domains exist, and an empty string
        // otherwise.
        val inviteChange_ = if (DomainManager.hasDomains(application))
            DomainManager.getLocalDomainName(application) else ""
        val groupPacketExtension = GroupPacketExtension(
            GroupPacketExtension.GroupAction.INVITE,
            roomJid,
            stanzaId,
            inviteChange_
        )
        singleUserMessage.addExtension(groupPacketExtension)
        xmppConnection?.sendStanza(singleUserMessage)
        // Runs after both sends even when xmppConnection is null and nothing was sent.
        onCreateConversationCallback.finish()
    }

    /**
     * Set Group from previous screen.
     *
     * @param group whose conversation request is received.
     */
    fun setGroup(group: Group) {
        this.group = group
    }

    /**
     * Setter for Group Name.
     *
     * @param value Group Name.
     */
    fun setGroupName(value: String) {
        groupName = value
    }


    /**
     * Setter for Search Keyword.
     *
     * @param value Search String.
     */
    fun setSearchKeyword(value: String) {
        searchKeyword.value = value
    }


    /**
     * Add ImUser To Group via Ad-Hoc.
     *
     * @param imUserToBeInvited ImUserToBeInvited.
     */
    private fun addImUserToGroup(
        imUserToBeInvited: ImUser
    ) {

        // Posts GroupMemberAdd for the group set through setGroup. The same id goes into the uid
        // map here and later into sendGroupInvite.
        val client = Messaging.getInstance().getRequestQueue()
        val uniqueId = group.id
        val uid = HashMap<String, String>()
        uid["unique_id"] = uniqueId

        val params = HashMap<String, String>()
        // Cross-site contacts are sent by their cross-site username, and the rest by extension.
        // The !! throws if the chosen value is null.
        params["username"] =
            (if (imUserToBeInvited.isCrossSite()) imUserToBeInvited.getCrossSiteUsername(
                application
            ) else imUserToBeInvited.extension)!!

        val action = MessagingRequest.MessagingAction.GroupMemberAdd
        client.addToRequestQueue(
            MessagingRequest(
                client,
                action,
                params,
                uid,
                object : MessagingRequest.MessagingResponseListener(
                    action
                ) {
                    // Only success set to true leads to the invite. A missing success key, or a
                    // failed XMPP send, is caught and printed, leaving the screen open.
                    override fun onResponse(response: JSONObject) {
                        super.onResponse(response)
                        Logger2.debug("Response: $response")
                        try {
                            val success = response.getBoolean("success")
                            if (success) {
                                // The invitee User is rebuilt from the contact's extension and the
                                // domain name mapped from its domain.
                                sendGroupInvite(
                                    uniqueId,
                                    User(
                                        imUserToBeInvited.extension,
                                        DomainManager.getDomainNameForDomain(
                                            application, imUserToBeInvited.getDomain(
                                                application
                                            )
                                        )
                                    )
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: SmackException.NotConnectedException) {
                            e.printStackTrace()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                },
                object : MessagingRequest.MessagingErrorListener(application, action) {

                    // Delegates to the base error listener only. No toast or state change happens
                    // here.
                    override fun onErrorResponse(
                        error: VolleyError
                    ) {
                        super.onErrorResponse(error)
                        val networkResponse = error.networkResponse
                    }
                }
            )
        )
    }

    /**
     * On IO, the user is stored first. A null result ends the coroutine without launching
     * anything. Otherwise a conversation is found or created for that user with a null first
     * argument, the user is linked to it, and its details are read back. launchConversation then
     * runs back on viewModelScope's main dispatcher.
     */
    private fun createAndLaunchOneToOneConversation(user: User) {
        viewModelScope.launch {
            val conversationDetails = withContext(Dispatchers.IO) {
                val uniqueUser = this@CreateConversationViewModel.repository.insertUser(user)
                    ?: return@withContext null
                // Inside with(uniqueUser), the bare uid below is the stored user's uid, while
                // conversation.uid is the conversation's own id.
                with(uniqueUser) {
                    val conversation =
                        repository.findOrCreateConversation(null, uniqueUser)

                    repository.addNewUserToExistingConversation(uid, conversation.uid)
                    repository.getConversationByUser(uid)
                }
            }
            conversationDetails?.let { onCreateConversationCallback.launchConversation(it) }
        }
    }

    /**
     * Checks run in order: a single-pick shortcut, a non-empty name, valid US numbers for an SMS
     * group, a live connection, no creation in progress, and at least two members. Each failing
     * check returns before any request is made.
     */
    fun createGroupConversation() {
        /*
            A single selected user starts a one-to-one conversation instead.
         */
        if (selectedImUsers.value?.size == 1 && !DeviceFeatures.isSingleUserGroupEnabled()
        ) {
            // Exactly one selected contact, with single-user groups disabled, opens a one-to-one
            // conversation instead of a group.
            selectedImUsers.value?.let { startConversationWithImUser(it[0]) }
            return
        }

        // The predicate trims spaces and control characters from both ends, so "  Team\n" becomes
        // "Team" and a name made only of whitespace is rejected.
        val mRoomName = groupName.trim { it <= ' ' }
        if (mRoomName.isEmpty()) {
            Toast.makeText(
                application,
                R.string.please_enter_group_name,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        /**
         * Check if First Contact is Sms User or Not.
         */
        if (selectedImUsers.value?.firstOrNull()
                ?.isSms() == true
        ) {
            // When the first selected contact is SMS, every selected contact must pass
            // validateUsSmsNumber. The first failure posts an error and stops creation.
            for (imUser in selectedImUsers.value.orEmpty()) {
                if (!validateUsSmsNumber(imUser)) return
            }
        }
        // Without a connection the attempt is only logged; the user sees no message.
        if (xmppConnection == null) {
            Logger2.debug("XMPP Connection is NULL unable to create Conversation")
            return
        }

        // Rejects taps while an earlier creation is still running.
        if (creatingGroup) {
            Toast.makeText(
                application, "Creating group. Please wait",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Fewer than two selected contacts, including none, gives the toast in the else branch.
        if (selectedImUsers.value != null && selectedImUsers.value!!.size >= 2) {
            // Set before any async work. It is cleared on each failure path below, or at the end
            // of createGroupOnServer's local save.
            creatingGroup = true
            // The generated id is reused as the REST unique_id, as the MUC room name, and as the
            // local Group id, and it is handed to the callback before the request is sent.
            val generatedRoomJid =
                IdGenerator.generateRoomId(
                    application,
                    xmppConnection
                )
            val serverName =
                DomainManager.getLocalDomainName(application)
            onCreateConversationCallback.onGroupCreationStarted(generatedRoomJid!!)
            val parameters = HashMap<String, String>()
            parameters["unique_id"] = generatedRoomJid
            parameters["name"] = mRoomName
            // Holds the selected members plus the current user's safe JID; see
            // buildMemberJsonString.
            parameters["member"] = buildMemberJsonString()
            parameters["owner"] =
                Messaging.getInstance()
                    .getSafeJid(application)
            val action = MessagingRequest.MessagingAction.GroupCreate
            val client = Messaging.getInstance().getRequestQueue()
            val request =
                MessagingRequest(
                    client,
                    action,
                    parameters,
                    null,
                    object : MessagingRequest.MessagingResponseListener(
                        action
                    ) {
                        override fun onResponse(response: JSONObject) {
                            super.onResponse(response)
                            try {
                                val success =
                                    response.getBoolean("success")
                                if (success) {
                                    // createGroupOnServer makes blocking XMPP calls, so it runs on
                                    // the IO dispatcher.
                                    viewModelScope.launch(Dispatchers.IO) {
                                        try {
                                            createGroupOnServer(
                                                generatedRoomJid,
                                                serverName,
                                                mRoomName
                                            )
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            creatingGroup = false
                                        }
                                    }
                                } else {
                                    // Handle creation Failure.
                                    creatingGroup = false
                                }
                            } catch (e: Exception) {
                                // createGroupOnServer runs in its own coroutine, whose catch
                                // clears creatingGroup on any XMPP room setup exception and lets
                                // the user try again.
                                e.printStackTrace()
                                creatingGroup = false
                            }
                        }
                    },
                    object : MessagingRequest.MessagingErrorListener(application, action) {
                        // A network or HTTP failure re-enables creation and shows a long failure
                        // toast.
                        override fun onErrorResponse(
                            error: VolleyError
                        ) {
                            super.onErrorResponse(error)
                            creatingGroup = false
                            val networkResponse = error.networkResponse
                            Toast.makeText(
                                application,
                                application.getString(R.string.create_group_failed),
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }
                )

            Messaging.getInstance().getRequestQueue().addToRequestQueue(
                request
            )
        } else {
            Toast.makeText(
                application,
                R.string.atleast_two_other_participant,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Create the room over XMPP, invite the members and store the group locally.
     */
    private fun createGroupOnServer(
        generatedRoomJid: String,
        serverName: String,
        mRoomName: String
    ) {
        // Creates the room using the full JID as the nickname. It then submits an empty
        // submit-type form, which in XEP-0045 accepts the server's default room configuration, and
        // then joins. Any exception here reaches the catch in the GroupCreate success handler.
        val roomJid = Messaging.getConferenceJid(application, generatedRoomJid)
        val multiUserChatManager = MultiUserChatManager.getInstanceFor(xmppConnection)
        val multiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(roomJid!!))
        multiUserChat.create(
            Resourcepart.from(Messaging.getInstance().getFullJid(application))
        )
        multiUserChat.sendConfigurationForm(Form(DataForm(DataForm.Type.submit)))
        multiUserChat.join(
            Resourcepart.from(Messaging.getInstance().getFullJid(application))
        )
        // One groupchat INVITE for all members. Its stanzaId is reused in every direct invite and
        // in the self JOIN message below.
        val message = Message(JidCreate.entityBareFrom(roomJid), Message.Type.groupchat)
        val stanzaId = Messaging.getInstance().generateMessageId(application)
        message.stanzaId = stanzaId
        val inviteChange = HashMap<String, String>()
        val isCrossSite = DomainManager.hasDomains(application)
        // Builds a map from member JID to server name, skipping the current user by bare-JID
        // comparison. Server names are filled in only when domains are configured.
        for (imUser in selectedImUsers.value!!) {
            if (imUser.getJid(application) != Messaging.getInstance().getBareJid(application)) {
                var memberServerName = ""
                if (isCrossSite) {
                    memberServerName = DomainManager.getDomainNameForDomain(
                        application,
                        imUser.getDomain(application)
                    )
                }
                inviteChange[imUser.getJid(application)] = memberServerName
            }
        }
        if (serverName.isNotEmpty()) {
            message.addExtension(CrossSiteExtension(serverName))
        }
        message.addExtension(
            GroupPacketExtension(
                GroupPacketExtension.GroupAction.INVITE,
                inviteChange,
                isCrossSite
            )
        )
        xmppConnection?.sendStanza(message)

        // Every selected contact becomes a User for local storage, including the current user if
        // selected. Direct invites skip the current user's JID.
        val selfJid = Messaging.getInstance().getBareJid(application)
        var users = ArrayList<User>()
        for (imUser in selectedImUsers.value!!) {
            val user = User(
                imUser.extension,
                DomainManager.getDomainNameForDomain(application, imUser.getDomain(application))
            )
            user.firstName = imUser.name
            user.externalIdentifier = imUser.id
            users.add(user)
            if (user.getJid(application) != selfJid) {
                val singleUserMessage =
                    Message(JidCreate.from(user.getJid(application)), Message.Type.normal)
                singleUserMessage.stanzaId =
                    Messaging.getInstance().generateMessageId(application)
                if (serverName.isNotEmpty()) {
                    singleUserMessage.addExtension(CrossSiteExtension(serverName))
                }
                singleUserMessage.addExtension(
                    GroupPacketExtension(
                        GroupPacketExtension.GroupAction.INVITE,
                        roomJid,
                        stanzaId,
                        if (isCrossSite) serverName else ""
                    )
                )
                xmppConnection?.sendStanza(singleUserMessage)
            }
        }

        // The current user's own bare JID gets a MUCExtension JOIN carrying the room JID and the
        // group stanza's id.
        val selfMessage = Message(JidCreate.from(selfJid!!), Message.Type.normal)
        selfMessage.stanzaId = Messaging.getInstance().generateMessageId(application)
        selfMessage.addExtension(MUCExtension(MUCExtension.MUCAction.JOIN, roomJid, stanzaId))
        xmppConnection?.sendStanza(selfMessage)

        // The local save runs in its own coroutine. Repository calls run on IO, and the callback
        // and flag reset run afterwards on the main dispatcher.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The inserted rows replace the list so that the uids used for participants come
                // from storage. The cast expects insertUsers to return an ArrayList.
                users = repository.insertUsers(users) as ArrayList<User>

                val group = Group(
                    generatedRoomJid, mRoomName, serverName
                )

                repository.insertGroup(group)

                // Adds one participant per stored user, plus one for the current user with a third
                // argument of true.
                val participants = mutableListOf<Participant>()

                var isGroupChatSMS = false

                // A single SMS member is enough to mark the whole group as an external-party group
                // chat after the conversation is inserted.
                users.forEach { user ->
                    if (user.isSms()) isGroupChatSMS = true
                    participants += Participant(user.uid, group.uid)
                }

                participants += Participant(
                    Messaging.getCurrentUser(application).uid,
                    group.uid,
                    true
                )

                Logger2.debug("Participant")

                repository.insertParticipants(
                    participants
                )

                val conversation = Conversation(
                    group.uid,
                    true
                )


                repository.insertConversation(conversation)

                if (isGroupChatSMS) repository.markAsExternalPartyGroupChat(group.uid)

                repository.getConversationByGroup(group.uid)
            }

            // creatingGroup is cleared only after launchConversation returns, so another creation
            // is blocked until the new conversation has been handed to the screen.
            onCreateConversationCallback.launchConversation(result!!)

            creatingGroup = false
        }
    }

    fun getErrorMessageLive(): MutableLiveData<String> = errorMessages

    /**
     * Serializes the members for GroupCreate. For two picks with extensions 201 and 202 and no
     * cross-site contacts, the result is ["201","202",<own safe JID>]. It is called only after the
     * two-member check, so selectedImUsers is set by then.
     */
    fun buildMemberJsonString(): String {
        val array = JSONArray()
        for (imUser in selectedImUsers.value!!) {
            array.put(if (imUser.isCrossSite()) imUser.getCrossSiteUsername(application) else imUser.extension)
        }
        array.put(
            Messaging.getInstance().getSafeJid(application)
        )
        return array.toString()
    }

    /**
     * Values set by onTabSelected and read by the imUsers mapping to choose a contact source.
     */
    enum class TabType {
        System,

        Native,

        Corporate
    }

    /**
     * Tab objects created in setupTabs. onTabSelected compares an incoming tab against these to
     * pick a TabType, so it only recognizes tabs made by setupTabs.
     */
    private var phoneContactsTab: TabLayout.Tab? = null
    private var systemContactsTab: TabLayout.Tab? = null
    private var corporateContactsTab: TabLayout.Tab? = null
    val selectedImUsersLive: MutableLiveData<ArrayList<ImUser>> = selectedImUsers

    private var visibleTabs = MutableLiveData<ArrayList<TabLayout.Tab>>()

    fun getTabSelection(): LiveData<TabType> = tabSelectionLive

    /**
     * Get Visible Tabs From View Model
     */
    fun getVisibleTabs(): MutableLiveData<ArrayList<TabLayout.Tab>> = visibleTabs

    /**
     * Create All Tabs And Filter Out Based on Feature Flags
     *
     * @param tabLayout : [TabLayout]
     */
    fun setupTabs(tabLayout: TabLayout) {
        // All three tabs are always created. Only those whose feature flag is exactly true are
        // published, in the order system, phone, corporate.
        systemContactsTab = tabLayout.newTab().setText(R.string.frsip_contacts)
        phoneContactsTab = tabLayout.newTab().setText(R.string.phone_contacts)
        corporateContactsTab = tabLayout.newTab().setText(R.string.corporate)

        val featureFlags = (application as MessagingApplication).featureFlags
        val tabs = arrayListOf<TabLayout.Tab>()

        systemContactsTab?.let { if (featureFlags["system-contacts-support"] == true) tabs.add(it) }
        phoneContactsTab?.let { if (featureFlags["native-contacts-support"] == true) tabs.add(it) }
        corporateContactsTab?.let { if (featureFlags["corporate-contacts-support"] == true) tabs.add(it) }

        visibleTabs.value = tabs
    }

    /**
     * Normalizes the contact's extension with ViewUtils and checks it with
     * AppUtils.isValidUsNumber. On failure it posts the US-number error and returns false.
     */
    private fun validateUsSmsNumber(imUser: ImUser): Boolean {
        val number: String = imUser.extension
        if (!AppUtils.isValidUsNumber(ViewUtils.normalizeNumber(number))) {
            errorMessages.postValue(
                application.getString(R.string.error_gp_sms_us_number)
            )
            return false
        }
        return true
    }

    /**
     * Uses isSameContact rather than equality, so the same contact reached from another list still
     * counts as selected. Returns false when nothing is selected.
     */
    fun isAlreadySelected(imUserToBeAdded: ImUser): Boolean {
        selectedImUsers.value?.let {
            return it.any {
                it.isSameContact(
                    imUserToBeAdded,
                    application
                )
            }
        }
        return false
    }

    /**
     * The position indexes the list last emitted by imUsers. A null list does nothing.
     */
    fun onImUserItemClicked(position: Int) {
        val clickedImUser: ImUser? = imUsers.value?.get(position)
        clickedImUser?.let { imUser -> onImUserSelected(imUser) }
    }

    fun onImUserSelected(imUser: ImUser) {
        // Mode 0 opens a chat, mode 1 toggles a member pick, and mode 2 adds to the existing
        // group. Any other value does nothing.
        when (conversationType) {
            // One-to-one conversation.
            0 -> startConversationWithImUser(imUser)
            // Pick members for a new group.
            1 -> {
                // The same list instance is changed in place and re-posted. This local name
                // shadows the selectedUsers property.
                val selectedUsers = selectedImUsers.value ?: arrayListOf()
                if (!isAlreadySelected(imUser)) {
                    val max: Int
                    // An SMS-led selection requires each new pick to be a valid US number and caps
                    // the count at 10. Otherwise the cap comes from MemberLimits. With a cap of 10
                    // and 10 already picked, the eleventh pick posts the limit error.
                    if (selectedUsers.isNotEmpty() && selectedUsers.first()
                            .isSms()
                    ) {
                        if (!validateUsSmsNumber(imUser)) return
                        max = 10
                    } else max = MemberLimits.getMaxGroupMembers(application)

                    if (selectedUsers.size == max) {
                        errorMessages.postValue(
                            application.getString(R.string.max_member_limit_error, max)
                        )
                        return
                    }
                    // postValue means observers see the new list on a later main-thread pass, not
                    // immediately.
                    selectedUsers.add(imUser)
                    selectedImUsers.postValue(selectedUsers)
                } else removeSelectedImUser(imUser)
            }
            // Add a member to the existing group.
            2 -> {
                // Contacts whose extension starts with "sms_" get a PrepareSMSAccount request
                // first, with the prefix removed. The member is added only if that request reports
                // success.
                if (imUser.extension.startsWith("sms_")) {
                    val messagingClient = NetworkManager.getInstance(application)
                    val params = mutableMapOf<String, String>()
                    params["target"] = AppUtils.removeSmsPrefix(
                        imUser.extension
                    )
                    params["type"] = "sms"
                    params["name"] = imUser.name

                    messagingClient.addToRequestQueue(
                        MessagingRequest(
                            messagingClient, MessagingRequest.MessagingAction.PrepareSMSAccount, params,
                            null,
                            {
                                response: JSONObject -> onPrepareSmsImUserResponse(imUser, response)
                            },
                            { e: VolleyError ->
                                Toast.makeText(
                                    application, R.string.sms_not_supported,
                                    Toast.LENGTH_SHORT
                                ).show()
                                Logger2.error("Error in PrepareSMSAccount API Call: $e")
                            }
                        )
                    )
                } else addImUserToGroup(imUser)
            }
        }
    }

    /**
     * Adds the member only when success is true. A missing success key is logged and the member is
     * not added.
     */
    private fun onPrepareSmsImUserResponse(imUser: ImUser, response: JSONObject) {
        try {
            if (response.getBoolean("success"))
                addImUserToGroup(imUser)
        } catch (e: JSONException) {
            Logger2.error("Error in Parsing PrepareSMSAccount API Response: $e")
        }
    }

    /**
     * Removes the contact by equality, unlike isAlreadySelected, which matches by isSameContact. A
     * contact matched only by isSameContact is therefore left in place.
     */
    fun removeSelectedImUser(imUser: ImUser) {
        val selectedImUsers = selectedImUsers.value ?: arrayListOf()
        if (selectedImUsers.contains(imUser)) {
            selectedImUsers.remove(imUser)
            this.selectedImUsers.postValue(selectedImUsers)
        }
    }

    /**
     * Only stores the tab. The contact list refreshes the next time setSearchKeyword is called.
     */
    fun onTabSelected(tab: TabLayout.Tab?) {
        when (tab) {
            systemContactsTab -> tabSelection.value = TabType.System
            phoneContactsTab -> tabSelection.value = TabType.Native
            corporateContactsTab -> tabSelection.value = TabType.Corporate
            else -> Logger2.error("Invalid Tab Selected.")
        }
    }

    /**
     * Copies the contact's extension, mapped domain name, id and name into a User before the
     * conversation is created.
     */
    private fun startConversationWithImUser(imUser: ImUser) {
        val user: User =
            with(imUser) {
                User(
                    extension,
                    DomainManager.getDomainNameForDomain(
                        application, getDomain(application)
                    )
                ).also {
                    it.externalIdentifier = id
                    it.firstName = name
                }
            }
        /**
         * User has SMS, Might Need to Call API first.
         */
        if (user.isSms()) {
            // An SMS user must be prepared through PrepareSMSAccount before a conversation is
            // created. If that request fails, a toast is shown and nothing is created.
            val messagingClient = NetworkManager.getInstance(application)
            val params = mutableMapOf<String, String>()
            params["target"] = AppUtils.removeSmsPrefix(
                imUser.extension
            )
            params["type"] = "sms"
            params["name"] = imUser.name

            messagingClient.addToRequestQueue(
                MessagingRequest(
                    messagingClient, MessagingRequest.MessagingAction.PrepareSMSAccount, params,
                    null,
                    {
                        response: JSONObject -> onPrepareSmsUserResponse(user, response)
                    },
                    { e: VolleyError ->
                        Toast.makeText(
                            application, R.string.sms_not_supported,
                            Toast.LENGTH_SHORT
                        ).show()
                        Logger2.error("Error in PrepareSMSAccount API Call: $e")
                    }
                )
            )
        } else createAndLaunchOneToOneConversation(user)
    }

    /**
     * Creates the conversation only when success is true. A parse error is logged and nothing
     * opens.
     */
    private fun onPrepareSmsUserResponse(user: User, response: JSONObject) {
        try {
            if (response.getBoolean("success"))
                createAndLaunchOneToOneConversation(user)
        } catch (e: JSONException) {
            Logger2.error("Error in Parsing PrepareSMSAccount API Response: $e")
        }
    }

    /**
     * Read from the args Bundle key, defaulting to 0 when the key is absent. Because it is
     * declared last, it is initialized after every property above it.
     */
    var conversationType = args?.getInt("CreateConversationActivity.TYPE", 0)!!
}
