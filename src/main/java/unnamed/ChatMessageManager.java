/*
 * Coordinates fetching of chat and group messages from several network sources, turns their JSON
 * into XMPP messages through processMessages and hands them to XmppMessageTask in batches. The
 * fetchingChat and fetchingGroup flags track whether each kind of fetch is running. beginFetch
 * sets one flag before a request, and endFetch or endFetchWithError clears it, broadcasting the
 * combined state each time. Packet extensions found by XmppMessageTask come back through
 * messageListener, which routes them to handlers that update the repository, join or leave rooms,
 * send delivery receipts and request group info. One shared instance is kept in a static field.
 */
package unnamed;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;

import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.activities.MessagingBaseActivity;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.extensions.GroupPacketExtension;
import com.welsanor.messaging.extensions.MUCExtension;
import com.welsanor.messaging.network.GroupRequests;
import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.ParticipantUser;
import com.welsanor.messaging.v2.data.User;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.welsanor.messaging.v2.jobs.JoinGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;

/**
 * ChatMessageManager handles messages fetch from various sources
 * (web history, XMPP sync, new messages, group requests)
 */
public class ChatMessageManager {
    /**
     * Both flags start true, so isFetching() reports true until each kind of fetch has been ended
     * at least once.
     */
    public boolean fetchingChat = true;
    public boolean fetchingGroup = true;
    public Context context;
    /**
     * Created lazily by getInstance and kept for all later calls.
     */
    public static ChatMessageManager instance;

    public MessageRepository repository;

    /**
     * The first call builds the manager with this context. Later calls keep the original context
     * but replace repository with MessageRepository.getInstance for the context just passed.
     */
    public static ChatMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatMessageManager(context);
        } else {
            instance.repository = MessageRepository.getInstance(context);
        }
        return instance;
    }

    public ChatMessageManager(Context context) {
        this.context = context;
        this.repository = MessageRepository.getInstance(context);
    }

    /**
     * Marks the chat fetch as started, then asks UnreadMessagesFetcher for unread one-to-one
     * messages along with their read status. On success the messages are processed against the
     * bare JID. The read status is applied and the chat fetch is ended only after every batch has
     * been handled.
     */
    public void getUnreadChatMessages(String resource, final ChatFetchCallback callback) {
        Logger2.debug("getUnreadChatMessages ");
        beginFetch(false);
        UnreadMessagesFetcher.fetchUnreadMessages(
                context, resource, new UnreadMessagesFetcher.UnreadCallback() {
                    @Override
                    public void onError(String s) {
                        if (callback != null) {
                            callback.onError(s);
                        }
                        // Ends the chat fetch with the error flag so that listeners of the
                        // fetching broadcast can see the failure.
                        notifyFetchFailed(ChatMessageManager.this, false);
                    }

                    @Override
                    public void onSuccess(final JSONArray jsonArray, final JSONArray readStatus) {
                        Logger2.debug("getUnreadChatMessages onSuccess");
                        // Deferred until the last batch completes, so read states are applied only
                        // after the fetched messages have been handled, and the chat fetch ends
                        // only then.
                        CompletionCallback finishCallback = new CompletionCallback() {
                            @Override
                            public void onComplete() {
                                handleReadStatusFor(ChatMessageManager.this, getContext(ChatMessageManager.this), readStatus);
                                endFetchFor(ChatMessageManager.this, false);
                            }
                        };
                        processMessages(
                                getContext(ChatMessageManager.this),
                                jsonArray,
                                Messaging.getInstance().getBareJid(getContext(ChatMessageManager.this)),
                                false,
                                false,
                                list -> dispatchMessages(finishCallback, list)
                        );
                        // onFetched fires once processMessages returns, which can be before the
                        // batch completion has run.
                        if (callback != null) {
                            callback.onFetched();
                        }
                    }

                    public final void dispatchMessages(
                            CompletionCallback finish,
                            List<Message> list
                    ) {
                        handleMessagesFor(ChatMessageManager.this, list, finish);
                    }
                });
    }

    /**
     * Group counterpart of getUnreadChatMessages: it marks the group fetch as started, processes
     * results against the full JID, and applies read status and ends the group fetch after the
     * last batch. A failed request ends the group fetch with the error flag.
     */
    public void getUnreadGroupMessages(String resource, final GroupFetchCallback callback) {
        Logger2.debug("GetUnreadGroupMessages");
        beginFetch(true);
        boolean hasMultiDomain = DomainManager.Companion.hasDomains(context);
        UnreadGroupHelper.UnreadCallback unreadCallback = new UnreadGroupHelper.UnreadCallback() {
            @Override
            public void onError(String s) {
                if (callback != null) {
                    callback.onError(s);
                }
                notifyFetchFailed(ChatMessageManager.this, true);
            }

            @Override
            public void onSuccess(JSONArray jsonArray, final JSONArray readStatus) {
                Logger2.debug("GetUnreadGroupMessages onSuccess");
                CompletionCallback finishCallback = new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        handleReadStatusFor(ChatMessageManager.this, getContext(ChatMessageManager.this), readStatus);
                        endFetchFor(ChatMessageManager.this, true);
                    }
                };
                processMessages(
                        getContext(ChatMessageManager.this),
                        jsonArray,
                        Messaging.getInstance().getFullJid(getContext(ChatMessageManager.this)),
                        true,
                        false,
                        list -> dispatchMessages(finishCallback, list)
                );
                if (callback != null) {
                    callback.onGroupFetched();
                }
            }

            public final void dispatchMessages(
                    CompletionCallback finish,
                    List<Message> list
            ) {
                handleMessagesFor(ChatMessageManager.this, list, finish);
            }
        };
        // When DomainManager.hasDomains is true, unread group messages are fetched per server;
        // otherwise a single request is made. Both paths share unreadCallback.
        if (hasMultiDomain) {
            UnreadGroupHelper.fetchUnreadPerServer(
                    context,
                    resource,
                    unreadCallback
            );
        } else {
            UnreadGroupHelper.fetchUnreadGroupMessages(
                    context,
                    resource,
                    unreadCallback
            );
        }
    }

    /**
     * Processes an already fetched JSON array. It marks the matching fetch as started, uses the
     * full JID for groups and the bare JID otherwise, and ends that same fetch through
     * EndFetchCallback once all batches are handled.
     */
    public void processFetchedMessages(JSONArray jsonArray, boolean isGroup) {
        beginFetch(isGroup);
        processMessages(
                context,
                jsonArray,
                isGroup ? Messaging.getInstance().getFullJid(context) : Messaging.getInstance().getBareJid(context),
                isGroup,
                false,
                list -> handleFetchedMessagesResult(isGroup, list)
        );
    }

    /**
     * EndFetchCallback clears the same flag that beginFetch set in processFetchedMessages.
     */
    public final void handleFetchedMessagesResult(boolean isGroup, List<Message> list) {
        handleMessages(list, new EndFetchCallback(this, isGroup));
    }

    /**
     * Treats the list as fetched messages (isFetchingMessages true) rather than as a sync.
     */
    public final void handleMessages(List<Message> messages, CompletionCallback finishCallback) {
        handleXmppMessages(messages, true, finishCallback, false);
    }

    /**
     * Hands messages to XmppMessageTask in batches, and messageListener receives their extensions.
     * For an empty list no task starts: completion runs at once and a fetched broadcast is sent.
     * messages must not be null, because isEmpty() is called on it first.
     */
    public void handleXmppMessages(
            List<Message> messages,
            boolean isFetchingMessages,
            CompletionCallback finishCallback,
            boolean isSyncMessage
    ) {
        if (messages.isEmpty()) {
            Logger2.debug("messages empty");
            if (finishCallback != null) {
                finishCallback.onComplete();
            }
            broadcastMessagesFetched();
            return;
        }
        Logger2.debug("handleXmppMessages : %s", messages.toString());
        // Messages are processed in batches of 50; the finish callback runs once every batch is done.
        final int[] i = new int[]{1};
        List<List<Message>> splitMessages = AppUtils.partition(messages, 50);
        i[0] = splitMessages.size();
        for (int j = 0; j < splitMessages.size(); j++) {
            // Every batch gets the same counter and finishCallback, and isSyncMessage is passed to
            // each task unchanged.
            new XmppMessageTask(
                    context,
                    splitMessages.get(j),
                    isFetchingMessages,
                    messageListener,
                    isFetching -> onFetchFinished(i, finishCallback, isFetching),
                    isSyncMessage).startTask();
        }
    }

    /**
     * No-op extension callback used by handleLoadMoreMessages. Extensions in loaded older messages
     * cause no receipts, group requests, room leaves or read-state updates.
     */
    public XmppMessageTask.PacketExtensionCallback emptyListener = new XmppMessageTask.PacketExtensionCallback() {
        @Override
        public void onMucExtension(Context context, MUCExtension mucExtension) {

        }

        @Override
        public void onGroupUpdate(
                Context context,
                XMPPConnection connection,
                Message msg,
                GroupPacketExtension gpe,
                String source,
                boolean fromServer,
                String bareJidFrom,
                String resource,
                String senderServer
        ) {

        }

        @Override
        public void onViewConversation(
                Context context,
                String serverName,
                ViewConversationExtension viewExt
        ) {

        }

        @Override
        public void onDeliveryReceiptRequest(
                XMPPConnection connection,
                Message.Type type,
                String id,
                String request
        ) {

        }

        @Override
        public void onReadConversation(
                Context context,
                ConversationDetails conversationDetails,
                String bareJidFrom
        ) {

        }

        @Override
        public void onGroupReadConversation(
                Context context,
                User user,
                ConversationDetails conversationDetails,
                String groupJid
        ) {

        }

        @Override
        public void onKicked(
                Context context,
                XMPPConnection connection,
                KickedExtension kickedExtension,
                String bareJidFrom,
                String resource
        ) {

        }

        @Override
        public void onKick(
                Context context,
                Message message,
                KickExtension kickExtension,
                String bareJidFrom,
                String resource
        ) {

        }

        @Override
        public void onTitleChanged(
                Context context,
                String bareJidFrom,
                TitleExtension titleExt,
                String resource
        ) {

        }

        @Override
        public void onGroupUpdateRequest(
                Context context,
                String bareJidFrom,
                String resource
        ) {

        }
    };

    /**
     * Extension callback for live and fetched messages; each method forwards to the matching
     * handler on this manager through a static helper.
     */
    public XmppMessageTask.PacketExtensionCallback messageListener = new XmppMessageTask.PacketExtensionCallback() {
        @Override
        public void onMucExtension(Context context, MUCExtension mucExtension) {
            handleMucExtensionFor(ChatMessageManager.this, context, mucExtension);
        }

        @Override
        public void onGroupUpdate(Context context, XMPPConnection connection, Message msg, GroupPacketExtension gpe, String source, boolean fromServer, String bareJidFrom, String resource, String senderServer) {
            // The callback's source argument lands in handleGroupPacketExtension's bareJidFrom
            // parameter, and its bareJidFrom argument lands in sender, following the argument
            // order of the call.
            handleGroupPacketFor(ChatMessageManager.this, context, connection, msg, gpe, source, fromServer, bareJidFrom, resource, senderServer);
        }

        @Override
        public void onViewConversation(Context context, String serverName, ViewConversationExtension viewExt) {
            handleViewConversationFor(ChatMessageManager.this, context, serverName, viewExt);
        }

        @Override
        public void onDeliveryReceiptRequest(XMPPConnection connection, Message.Type type, String id, String request) {
            sendDeliveryReceiptFor(ChatMessageManager.this, connection, type, id, request);
        }

        @Override
        public void onReadConversation(
                Context context,
                ConversationDetails conversationDetails,
                String bareJidFrom
        ) {
            updateConversationFor(ChatMessageManager.this, conversationDetails, bareJidFrom);
        }

        @Override
        public void onGroupReadConversation(Context context, User user, ConversationDetails conversationDetails, String groupJid) {
            updateUserConversationFor(ChatMessageManager.this, user, conversationDetails, groupJid);
        }

        @Override
        public void onKicked(Context context, XMPPConnection connection, KickedExtension kickedExtension, String bareJidFrom, String resource) {
            handleKickedFor(ChatMessageManager.this, context, connection, kickedExtension, bareJidFrom, resource);
        }

        // onKick is routed to handleReadReceipt, which removes the participant named in the
        // extension from the group.
        @Override
        public void onKick(Context context, Message message, KickExtension kickExtension, String bareJidFrom, String resource) {
            handleReadReceiptFor(ChatMessageManager.this, context, message, kickExtension, bareJidFrom, resource);
        }

        @Override
        public void onTitleChanged(Context context, String bareJidFrom, TitleExtension titleExt, String resource) {
            handleGroupRenameFor(ChatMessageManager.this, context, bareJidFrom, titleExt, resource);
        }

        @Override
        public void onGroupUpdateRequest(Context context, String bareJidFrom, String resource) {
            // Group info is refreshed only for a group already in the repository. The empty
            // message id and isNewInvite false mean no join or history fetch follows.
            Group group = getMessageRepository(ChatMessageManager.this).getGroupAsync(bareJidFrom, resource);
            if (group != null) {
                requestGroupInfoFor(
                        ChatMessageManager.this,
                        group.getIdForApiRequests(context),
                        "",
                        false
                );
            }
        }
    };

    /**
     * Handles a page of older messages with emptyListener, then calls finish and broadcasts the
     * load-more action. finish must be non-null, because it is called without a check.
     */
    public final void handleLoadMoreMessages(List<Message> list, CompletionCallback finish) {
        new XmppMessageTask(context, list, true, emptyListener, new XmppMessageTask.ResponseCallback() {
            @Override
            public void onHandled(boolean isFetchingMessages) {
                finish.onComplete();
                Intent broadcast = new Intent("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_LOAD_MORE_MESSAGES");
                LocalBroadcastManager.getInstance(getContext(ChatMessageManager.this)).sendBroadcast(broadcast);
            }
        }, false).startTask();
    }

    /**
     * Wraps one stanza in a mutable single-message list. pkt must be a Message, or the cast throws
     * ClassCastException. The wrapper callback allows finishCallback to be null.
     */
    public void handleStanza(Stanza pkt, boolean isFetchingMessages, CompletionCallback finishCallback) {
        handleXmppMessages(new ArrayList<>(Collections.singletonList((Message) pkt)),
                isFetchingMessages, new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        if (finishCallback != null) {
                            finishCallback.onComplete();
                        }
                    }
                }, false);
    }

    /**
     * Marks only the chat fetch as started. ChatFetchListener ends it when the chat batches finish
     * or when the request fails.
     */
    public void loadRecentMessages(int limit, SimpleCallback callback) {
        beginFetch(false);
        RecentMessagesFetcher.fetch(context, limit, new ChatFetchListener(this, callback));
    }

    /**
     * True while either kind of fetch has not yet been ended.
     */
    public boolean isFetching() {
        return fetchingChat || fetchingGroup;
    }

    /**
     * Called once per finished batch. It decrements the shared counter and calls finish only when
     * the counter reaches zero. It broadcasts after every batch, so listeners can see several
     * fetched broadcasts for one handleXmppMessages call.
     */
    public final void onFetchFinished(int[] i, CompletionCallback finish, boolean hasError) {
        Logger2.debug("on finish get called");
        i[0]--;
        if (i[0] == 0) {
            if (finish != null) finish.onComplete();
        }
        broadcastMessagesFetched();
    }

    /**
     * Loads older group messages before msgId. LoadMoreGroupListener processes them as history and
     * reports whether more remain.
     */
    public void loadMoreGroupMessages(Group group, String msgId, int limit, LoadMoreGroupCallback callback) {
        Logger2.debug("loadMoreMessages: msgId: " + msgId + " groupName: " + group.getName()
                + " serverName: " + group.getServerName() + " count: " + limit);
        GroupHistoryFetcher.fetch(context, group, msgId, limit, new LoadMoreGroupListener(this, group, callback));
    }

    /**
     * Loads older one-to-one messages before msgId and processes them as history against the bare
     * JID. Once they are handled, the still-fetchable flag is stored under the user's address and
     * username before the caller is told. No fetch flag is set here, but an empty result still
     * makes processMessages end the chat fetch.
     */
    public void loadMoreMessages(String username, String msgId, int limit, final String serverName, final LoadMoreCallback callback) {
        Logger2.debug("loadMoreMessages: msgId: " + msgId + " username: " + username + " serverName: " + serverName + " count : " + limit);
        MessageHistoryFetcher.fetch(
                context,
                username,
                msgId,
                limit,
                serverName,
                new MessageHistoryFetcher.FetchCallback() {
                    @Override
                    public void onError(String s) {
                        Logger2.debug("Network request for loadMoreMessages failed");
                        // Errors reach the callback only when the error text is non-null.
                        if (callback != null && s != null) {
                            callback.onError(s);
                        }
                    }

                    @Override
                    public void onSuccess(final JSONArray jsonArray, final boolean isStillFetachable) {
                        Logger2.debug("LoadMoreMessages jsonArray: " + jsonArray.toString() + ", isStillFetachable" + isStillFetachable);
                        CompletionCallback finishCallback = new CompletionCallback() {
                            @Override
                            public void onComplete() {
                                MessageHistory.saveStillFetchable(getContext(ChatMessageManager.this), Profile.getUserAddress(getContext(ChatMessageManager.this)), username, isStillFetachable);
                                if (callback != null) {
                                    callback.onLoaded(isStillFetachable);
                                }
                            }
                        };

                        processMessages(
                                getContext(ChatMessageManager.this),
                                jsonArray,
                                Messaging.getInstance().getBareJid(getContext(ChatMessageManager.this)),
                                false,
                                true,
                                list -> dispatch(finishCallback, list)
                        );
                    }

                    public final void dispatch(CompletionCallback finishCallback, List<Message> list) {
                        handleLoadMoreFor(ChatMessageManager.this, list, finishCallback);
                    }
                });
    }

    /**
     * Builds a receipt addressed to request. Its type is groupchat when the original message was
     * groupchat, and normal for every other type.
     */
    public final void sendDeliveryReceipt(XMPPConnection connection, Message.Type type, String id, String request) {
        Message ackMsg = new Message(
                JidUtils.toJid(request),
                (type == Message.Type.groupchat) ? Message.Type.groupchat : Message.Type.normal
        );
        // Ids carrying the 10-character "DUPLICATE-" prefix are acknowledged under the id that
        // follows it; for example, "DUPLICATE-abc" becomes "abc".
        if (id.startsWith("DUPLICATE-")) {
            id = id.substring(10);
        }
        ackMsg.addExtension(new DeliveryReceipt(id));
        // Send failures are only printed; the caller gets no sign of them.
        try {
            connection.sendStanza(ackMsg);
        } catch (SmackException.NotConnectedException
                | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the chat-log fetched broadcast and the action that refreshes the missed-chat count.
     */
    public final void broadcastMessagesFetched() {
        Intent broadcast = new Intent("com.welsanor.messaging.chat.log.did.fetch");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MessagingBaseActivity.UPDATE_MISSED_CHAT_COUNT_ACTION));
    }

    /**
     * Handles group invite and leave actions. For groupchat messages, INVITE refreshes group info
     * and LEAVE removes the leaving sender from the stored participants. Normal messages are
     * handled only when fromServer is true, and only for INVITE. In that case the first display
     * JID is taken as the group and its info is requested as a new invite.
     */
    public final void handleGroupPacketExtension(
            Context context,
            XMPPConnection conn,
            Message mes,
            GroupPacketExtension gpe,
            String bareJidFrom,
            boolean fromServer,
            String sender,
            String resource,
            String senderServer
    ) {
        GroupPacketExtension.GroupAction action = gpe.getAction();
        if (mes.getType() == Message.Type.groupchat) {
            if (action == GroupPacketExtension.GroupAction.INVITE) {
                String groupJidWithDomain = DomainManager.buildJid(
                        context,
                        bareJidFrom,
                        resource
                );
                // On the local server the bare group name is used for the group request; other
                // servers use the domain-qualified id.
                String groupJid = DomainManager.isLocalServer(context, resource)
                        ? bareJidFrom
                        : groupJidWithDomain;

                // The pending mark and the notification flag are cleared under the
                // domain-qualified id, the same form of key that handleKicked and
                // handleMucExtension use.
                Messaging.getInstance().getPendingGroups().remove(groupJidWithDomain);
                Messaging.getInstance().setNotificationFlag(context, groupJidWithDomain, false);

                requestGroupInfo(
                        groupJid,
                        "",
                        false
                );
            } else if (action == GroupPacketExtension.GroupAction.LEAVE) {
                Group group = repository.getGroupAsync(bareJidFrom, resource);
                if (group == null) {
                    return;
                }
                // A participant matches only when both user id and server name equal the sender's,
                // and only the first match is deleted. Group info is requested again only when the
                // group had participants.
                List<ParticipantUser> participants = repository.getParticipantsByGroupAsync(group.getUid());

                if (participants.size() > 0) {
                    for (int i = 0; i < participants.size(); i++) {
                        ParticipantUser participantUser = participants.get(i);
                        User user = participantUser.getUser();
                        if (user.getId().equals(sender) && user.getServerName().equals(senderServer)) {
                            repository.launchDeleteParticipant(participantUser.getParticipant());
                            break;
                        }
                    }
                    requestGroupInfo(
                            group.getIdForApiRequests(context),
                            "",
                            false
                    );
                }
            }
        } else if (mes.getType() == Message.Type.normal) {
            if (!fromServer) {
                return;
            }
            if (action == GroupPacketExtension.GroupAction.INVITE) {
                ArrayList<String> displayJids = gpe.getDisplayJids(context);
                // An invite without display JIDs is ignored.
                if (displayJids.size() == 0) {
                    return;
                }

                String bareJidWithDomain = displayJids.get(0);
                String groupNameWithDomain = AddressUtils.parseLocalpart(bareJidWithDomain);
                String groupJidWithDomain = DomainManager.buildJid(context, groupNameWithDomain, resource);
                String groupJid = DomainManager.isLocalServer(context, resource)
                        ? groupNameWithDomain
                        : groupJidWithDomain;

                Messaging.getInstance().getPendingGroups().remove(groupJidWithDomain);
                Messaging.getInstance().setNotificationFlag(context, groupJidWithDomain, false);
                // Passes the packet's message id with isNewInvite true, so requestGroupInfo can
                // join the group and fetch its history.
                requestGroupInfo(groupJid, gpe.getMsgId(), true);
            }
        }
    }

    /**
     * For groupchat messages, removes the user named by the extension from the group. The user is
     * found by the localpart of the extension's JID and its server name. Nothing happens unless
     * both group and user are in the repository, and other message types are ignored.
     */
    public final void handleReadReceipt(
            Context context,
            Message mes,
            KickExtension ex,
            String bareJidFrom,
            String resource
    ) {
        if (mes.getType() == Message.Type.groupchat) {
            Group group = repository.getGroupAsync(bareJidFrom, resource);
            String displayAddress = ex.getJid(context);
            User user = repository.getUserAsync(AddressUtils.parseLocalpart(displayAddress), ex.getServerName());
            if (group != null && user != null) {
                repository.launchDeleteParticipant(group.getUid(), user.getUid());
            }
        }
    }

    /**
     * Handles this user being removed from a group: it leaves the room if one is found, then
     * deletes the local user's participant row. The group name is the localpart of the extension's
     * JID, and currentUser's localpart is looked up on the local domain.
     */
    public final void handleKicked(
            Context context,
            XMPPConnection conn,
            KickedExtension ex,
            String currentUser,
            String resource
    ) {
        String bareJidFrom = AddressUtils.parseLocalpart(ex.getJid(context));
        String currentUserId = AddressUtils.parseLocalpart(currentUser);
        String groupJidWithDomain = DomainManager.buildJid(context, bareJidFrom, resource);

        Group group = repository.getGroupAsync(bareJidFrom, resource);
        if (group != null) {
            MultiUserChat muc = Messaging.getInstance().getMultiUserChat2(context, groupJidWithDomain);
            // The group is marked pending before leaving. It is unmarked, and its notification
            // flag set, only if leave() succeeds, so a failed leave keeps it pending.
            Messaging.getInstance().getPendingGroups().add(groupJidWithDomain);
            if (muc != null) {
                try {
                    muc.leave();
                    Messaging.getInstance().getPendingGroups().remove(groupJidWithDomain);
                    Messaging.getInstance().setNotificationFlag(context, groupJidWithDomain, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.error("Kicked extension processing failed. Relying on reconnecting XMPP to handle leaving group");
                }
            }
            User kicked = repository.getUserAsync(currentUserId, DomainManager.getLocalDomainName(context));
            if (kicked != null) {
                repository.launchDeleteParticipant(group.getUid(), kicked.getUid());
            }
        }
    }

    /**
     * The static helpers from here on each read one field or forward to one instance method. They
     * give listener classes and anonymous callbacks access to those members.
     */
    public static Context getContext(ChatMessageManager manager) {
        return manager.context;
    }

    public static void notifyFetchFailed(ChatMessageManager manager, boolean isGroup) {
        manager.endFetchWithError(isGroup);
    }

    public static void sendDeliveryReceiptFor(ChatMessageManager manager, XMPPConnection connection, Message.Type type, String id, String request) {
        manager.sendDeliveryReceipt(connection, type, id, request);
    }

    public static void handleMucExtensionFor(ChatMessageManager manager, Context context, MUCExtension mucExtension) {
        manager.handleMucExtension(context, mucExtension);
    }

    public static void handleGroupPacketFor(ChatMessageManager manager, Context context, XMPPConnection connection, Message msg, GroupPacketExtension gpe, String source, boolean fromServer, String bareJidFrom, String resource, String senderServer) {
        manager.handleGroupPacketExtension(context, connection, msg, gpe, source, fromServer, bareJidFrom, resource, senderServer);
    }

    public static void handleViewConversationFor(ChatMessageManager manager, Context context, String serverName, ViewConversationExtension viewExt) {
        manager.handleViewConversationExtension(context, serverName, viewExt);
    }

    public static void updateConversationFor(ChatMessageManager manager, ConversationDetails conversationDetails, String bareJidFrom) {
        manager.updateConversation(conversationDetails, bareJidFrom);
    }

    public static void updateUserConversationFor(ChatMessageManager manager, User user, ConversationDetails conversationDetails, String groupJid) {
        manager.updateUserConversation(user, conversationDetails, groupJid);
    }

    public static MessageRepository getMessageRepository(ChatMessageManager manager) {
        return manager.repository;
    }

    public static void requestGroupInfoFor(ChatMessageManager manager, String groupJid, String msgID, boolean isNewInvite) {
        manager.requestGroupInfo(groupJid, msgID, isNewInvite);
    }

    public static void endFetchFor(ChatMessageManager manager, boolean isGroup) {
        manager.endFetch(isGroup);
    }

    public static void handleMessagesFor(ChatMessageManager manager, List<Message> list, CompletionCallback finish) {
        manager.handleMessages(list, finish);
    }

    public static void handleLoadMoreFor(ChatMessageManager manager, List<Message> list, CompletionCallback finish) {
        manager.handleLoadMoreMessages(list, finish);
    }

    public static void handleReadStatusFor(ChatMessageManager manager, Context context, JSONArray readStus) {
        manager.handleReadStatus(context, readStus);
    }

    public static void handleKickedFor(ChatMessageManager manager, Context context, XMPPConnection connection, KickedExtension kickedExtension, String bareJidFrom, String resource) {
        manager.handleKicked(context, connection, kickedExtension, bareJidFrom, resource);
    }

    public static void handleGroupRenameFor(ChatMessageManager manager, Context context, String bareJidFrom, TitleExtension titleExt, String resource) {
        manager.handleGroupRename(context, bareJidFrom, titleExt, resource);
    }

    public static void handleReadReceiptFor(ChatMessageManager manager, Context context, Message msg, KickExtension kickExtension, String bareJidFrom, String resource) {
        manager.handleReadReceipt(context, msg, kickExtension, bareJidFrom, resource);
    }

    /**
     * Starts a group fetch and requests the group's history from msgID. GroupInfoListener
     * processes the result and ends the group fetch when its batches finish or when the request
     * fails.
     */
    public void fetchGroupInfo(Group group, String msgID, final GroupInfoCallback callback) {
        beginFetch(true);
        GroupInfoFetcher.fetch(
                context,
                group,
                msgID,
                new GroupInfoListener(this, callback)
        );
    }

    /**
     * Turns a JSON array into Message objects on a ProcessMessagesTask and passes the resulting
     * list to resultCallback. toJid and isHistory are handed to the task unchanged.
     */
    public void processMessages(
            Context context,
            JSONArray jsonArray,
            String toJid,
            boolean isGroup,
            boolean isHistory,
            ProcessMessagesTask.ResultCallback resultCallback
    ) {
        // With null or empty input no task starts. resultCallback receives an empty list
        // synchronously, and then the isGroup fetch is ended here.
        if (jsonArray == null || jsonArray.length() == 0) {
            Logger2.debug("jsonArray is null or empty. Will not start ProcessMessagesTask");
            resultCallback.onResult(new ArrayList<>());
            endFetch(isGroup);
            return;
        }
        ProcessMessagesTask messagesTask = new ProcessMessagesTask(
                context,
                jsonArray,
                toJid,
                isGroup,
                isHistory, new ProcessMessagesTask.ResultCallback() {
            @Override
            public void onResult(List<Message> list) {
                resultCallback.onResult(list);
            }
        }
        );
        messagesTask.execute();
    }

    /**
     * Handles MUC join and leave notices for a room JID. The domain part is mapped to a server
     * name, and the group id is the bare name on the local server or the domain-qualified name
     * elsewhere. JOIN requests group info as a new invite. LEAVE leaves the room if it is found
     * and sets the notification flag in either case.
     */
    public final void handleMucExtension(Context context, MUCExtension mucExtension) {
        String groupName = AddressUtils.parseLocalpart(mucExtension.jid);
        String serverName = DomainManager.Companion.getDomainNameForConference(
                context, AddressUtils.parseDomain(mucExtension.jid)
        );
        String nameWithDomain = DomainManager.buildJid(context, groupName, serverName);
        String groupJid = DomainManager.isLocalServer(context, serverName)
                ? groupName
                : nameWithDomain;
        MUCExtension.MUCAction action = mucExtension.action;
        if (action == MUCExtension.MUCAction.JOIN) {
            requestGroupInfo(groupJid, mucExtension.msgId, true);
        } else if (action == MUCExtension.MUCAction.LEAVE) {
            MultiUserChat muc = Messaging.getInstance().getMultiUserChat2(context, nameWithDomain);
            if (muc != null) {
                try {
                    muc.leave();
                } catch (SmackException.NotConnectedException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Messaging.getInstance().setNotificationFlag(context, nameWithDomain, true);
        }
    }

    /**
     * Marks the group conversation's messages as read for the given user.
     */
    public final void updateUserConversation(User user, ConversationDetails conversationDetails, String groupJid) {
        repository.launchSetMessageStatesToRead(groupJid, user, conversationDetails);
    }

    /**
     * One-to-one counterpart; the user is taken from the conversation details.
     */
    public final void updateConversation(ConversationDetails conversationDetails, String bareJidFrom) {
        repository.launchSetMessageStatesToRead(
                bareJidFrom,
                conversationDetails.getUser(),
                conversationDetails
        );
    }

    /**
     * Fetches group details and reconciles membership; failures are ignored. It acts only while
     * still logged in, stores the group, and then scans the members for this user. A new invite
     * that includes this user starts JoinGroup. A result that leaves this user out leaves the room
     * if it is still joined. A new invite also fetches group history, whether or not this user is
     * included.
     */
    public final void requestGroupInfo(
            final String groupStringWithoutDomain,
            final String msgID,
            final boolean isNewInvite
    ) {
        GroupRequests.Companion.fetchGroup(context, groupStringWithoutDomain, new GroupRequests.GroupCallback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onSuccess(JSONObject jsonInvite) {
                if (!Messaging.getInstance().isLoggedIn(getContext(ChatMessageManager.this))) {
                    return;
                }
                Group group = MessageRepository.parseGroup(
                        getContext(ChatMessageManager.this),
                        jsonInvite
                );
                MessageRepository.getInstance(getContext(ChatMessageManager.this)).launchInitGroup(jsonInvite);
                boolean isSelfIncludedInGroup = false;
                try {
                    if (jsonInvite.has("member")) {
                        JSONArray groupUsers = jsonInvite.getJSONArray("member");
                        for (int i = 0; i < groupUsers.length(); i++) {
                            JSONObject userObject = groupUsers.getJSONObject(i);
                            // Member names are either "name@server" or a bare name. For example,
                            // "user1@serverB" splits into "user1" and "serverB", while "user1"
                            // alone gets the local domain. This user matches only with the safe
                            // JID's name on the local server.
                            String username = userObject.getString("username");
                            String userWithoutDomain = username.contains("@")
                                    ? username.split("@")[0]
                                    : username;
                            String serverName = username.contains("@")
                                    ? username.split("@")[1]
                                    : DomainManager.Companion.getLocalDomainName(getContext(ChatMessageManager.this));
                            if (Messaging.getInstance().getSafeJid(getContext(ChatMessageManager.this))
                                    .equals(userWithoutDomain)
                                    && DomainManager.isLocalServer(getContext(ChatMessageManager.this), serverName)) {
                                isSelfIncludedInGroup = true;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger2.debug("Exception: e.getMessage()");
                }
                if (isNewInvite && isSelfIncludedInGroup) {
                    Logger2.debug("%s Will join the group after getting group chat info", group.getId());
                    JoinGroup.execute(getContext(ChatMessageManager.this), group, null);
                } else if (!isSelfIncludedInGroup) {
                    Logger2.debug("After getting the group chat info, self is not included anymore.");
                    // Leaving needs a live connection; without one, this branch does nothing.
                    XMPPConnection connection = Messaging.getRawConnection(getContext(ChatMessageManager.this));
                    if (connection != null && connection.isConnected()) {
                        MultiUserChatManager multiMgr = MultiUserChatManager.getInstanceFor(connection);
                        EntityBareJid groupJid = JidUtils.toEntityBareJid(group.getIdWithDomain(getContext(ChatMessageManager.this)));
                        final MultiUserChat muc = multiMgr.getMultiUserChat(groupJid);
                        if (muc != null && muc.isJoined()) {
                            Logger2.debug("You are still joined. leaving");
                            try {
                                muc.leave();
                                Logger2.debug("Successfully left the group");
                            } catch (SmackException.NotConnectedException | InterruptedException e) {
                                Logger2.debug("Cannot leave the group");
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (isNewInvite) {
                    Logger2.debug("Will join the group after getting group chat info");
                    fetchGroupInfo(group, msgID, null);
                }
            }
        });
    }

    /**
     * Renames a stored group to the extension's title and saves it; unknown groups are ignored.
     */
    public final void handleGroupRename(Context context, String bareJidFrom, TitleExtension titleExt, String resource) {
        Group group = repository.getGroupAsync(bareJidFrom, resource);
        if (group != null) {
            group.setName(titleExt.getTitle());
            repository.launchUpdateGroup(group);
        }
    }

    /**
     * Applies a view-conversation notice. Messages in the target's conversation are marked read up
     * to lastMsgId, the conversation is looked up or inserted for the group or user, and the
     * target's unread count on that server is reset. The target counts as a group when
     * JidUtils.isGroupJid returns true.
     */
    public final void handleViewConversationExtension(Context ctx, String resource, ViewConversationExtension viewExt) {
        Logger2.info("processViewConversationPacketExtension serverName:%s lastMsgId:%s",
                resource, viewExt.getLastMsgId());
        String targetName = AddressUtils.parseLocalpart(viewExt.getTarget());
        boolean isGroupChat = JidUtils.isGroupJid(viewExt.getTarget());
        String msgId = viewExt.getLastMsgId();
        Logger2.info("XmppStringUtils.parseLocalpart(target): " +
                targetName + ", Servername: " + resource +
                ", isGroupChat: " + isGroupChat
        );
        Conversation conversation = isGroupChat
                ? repository.getOrInsertConversationAsync(repository.getGroupAsync(targetName, resource), null)
                : repository.getOrInsertConversationAsync(null, repository.getUserAsync(targetName, resource));
        if (conversation != null) {
            repository.launchReadMessages(conversation, msgId);
        }
        // The unread count is reset even when no conversation was found.
        Messaging.getInstance().resetConversationUnread(ctx, targetName, resource);
    }

    /**
     * Applies read-status entries, each holding toJid, msgId and isGroup, where "1" means a group.
     * Groups missing from the repository are skipped, while users are inserted first. A
     * JSONException drops only that entry, and a null array does nothing.
     */
    public final void handleReadStatus(Context context, JSONArray jsonArray) {
        if (jsonArray == null) {
            Logger2.debug("jsonArray is null. Will process read status");
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                String toJid = obj.getString("toJid");

                String msgId = obj.getString("msgId");
                if (obj.getString("isGroup").equals("1")) {
                    String groupName = AddressUtils.parseLocalpart(toJid);
                    String serverName = DomainManager.Companion.getDomainNameForConference(this.context, AddressUtils.parseDomain(toJid));
                    Group group = repository.getGroupAsync(groupName, serverName);
                    if (group == null) {
                        continue;
                    }
                    Conversation conversation = repository.getOrInsertConversationAsync(group, null);
                    if (conversation != null) {
                        repository.launchReadMessages(conversation, msgId);
                    }

                } else {
                    String from = AddressUtils.parseLocalpart(toJid);
                    String serverName = DomainManager.Companion.getDomainNameForConference(this.context, AddressUtils.parseDomain(toJid));
                    User user = repository.insertUserAsync(new User(from, serverName));

                    Conversation conversation = repository.getOrInsertConversationAsync(null, user);
                    if (conversation != null) {
                        repository.launchReadMessages(conversation, msgId);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the flag for one kind of fetch, then broadcasts the combined isFetching() together with
     * the error flag. For example, with fetchingChat false and fetchingGroup true, ending the
     * group fetch broadcasts is-fetching false, and a later chat beginFetch broadcasts true.
     */
    public final void setFetchState(boolean isBeginFetch, boolean isGroup, boolean hasError) {
        if (isGroup) {
            fetchingGroup = isBeginFetch;
        } else {
            fetchingChat = isBeginFetch;
        }
        Intent broadcast = new Intent("com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES");
        broadcast.putExtra("com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES_IS_FETCHING_EXTRA", isFetching());
        broadcast.putExtra("com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES_IS_ERROR_EXTRA", hasError);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    public final void endFetch(boolean isGroup) {
        setFetchState(false, isGroup, false);
    }

    public final void endFetchWithError(boolean isGroup) {
        setFetchState(false, isGroup, true);
    }

    public final void beginFetch(boolean isGroup) {
        setFetchState(true, isGroup, false);
    }

    public interface ErrorListener {
        // Callbacks that only report completion need not handle errors.
        default void onError(String s) {
        }
    }

    public interface LoadMoreCallback extends ErrorListener {
        void onLoaded(boolean isStillFetchable);
    }

    public interface LoadMoreGroupCallback extends ErrorListener {
        void onLoaded(boolean isStillFetchable);
    }

    /**
     * Called after the last batch of a handleXmppMessages call, or at once when the list is empty.
     */
    public interface CompletionCallback extends ErrorListener {
        void onComplete();
    }

    public interface SimpleCallback extends ErrorListener {
        void onDone();
    }

    public interface ChatFetchCallback extends ErrorListener {
        void onFetched();
    }

    /**
     * Adds nothing beyond the optional onError.
     */
    public interface GroupInfoCallback extends ErrorListener {
    }

    public interface GroupFetchCallback extends ErrorListener {
        void onGroupFetched();
    }
}
