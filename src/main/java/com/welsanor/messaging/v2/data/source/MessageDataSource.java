/*
 * Declares the data operations on users, groups, participants, conversations, messages and their
 * attachments, locations and statuses. Each method that takes a Continuation is a Kotlin suspend
 * function as seen from Java. The caller passes the continuation, and the returned Object is
 * either the result or the coroutine-suspended marker, with the result type given by the
 * continuation's type argument. Methods returning LiveData take no continuation and hand back an
 * observable holder at once. DefaultImpls supplies the default arguments of insertBatchMessages.
 */
package com.welsanor.messaging.v2.data.source;

import android.os.Bundle;

import androidx.lifecycle.LiveData;

import com.welsanor.messaging.database.MessageStatusDB;
import com.welsanor.messaging.v2.data.Attachment;
import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.Location;
import com.welsanor.messaging.v2.data.Message;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.welsanor.messaging.v2.data.Participant;
import com.welsanor.messaging.v2.data.ParticipantUser;
import com.welsanor.messaging.v2.data.SystemMessage;
import com.welsanor.messaging.v2.data.User;

import java.util.Date;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import kotlin.Unit;

public interface MessageDataSource {

    /**
     * Completes with the ParticipantUser list for the given group uid; observeParticipantsByGroup
     * offers the same element type as a LiveData stream.
     */
    Object getParticipants(long groupUid, Continuation<? super List<ParticipantUser>> continuation);

    /**
     * Unit-typed continuations, as here, complete with no value, so callers only learn whether the
     * call finished or threw.
     */
    Object softDeleteConversation(Conversation conversation, Continuation<? super Unit> continuation);

    Object getConversationByUser(long uid, Continuation<? super ConversationDetails> continuation);

    Object addNewUserToExistingConversation(long userUid, long conversationUid, Continuation<? super Unit> continuation);

    /**
     * Both existence checks, this one and isMessageExists further down, are keyed by a message id
     * string and complete with a Boolean.
     */
    Object isSystemMessageExists(String messageId, Continuation<? super Boolean> continuation);

    Object getAllConversations(Continuation<? super List<ConversationDetails>> continuation);

    /**
     * Takes two uids, the second named myUserUid, and yields a Boolean LiveData rather than a
     * one-shot answer; isMemberOfGroup is a suspend form that takes only a group uid.
     */
    LiveData<Boolean> observeIsMember(long uid, long myUserUid);

    LiveData<List<ConversationDetails>> observeConversations();

    Object findUser(String name, String domain, Continuation<? super User> continuation);

    Object getUserByUid(long userUid, Continuation<? super User> continuation);

    /**
     * Takes six parallel lists in one call and completes with a Boolean; through DefaultImpls,
     * callers can leave out messageDetails and bundles, which are then passed as empty lists.
     */
    Object insertBatchMessages(List<Message> messages, List<Attachment> attachments, List<Location> locations,
            List<SystemMessage> systemMessages, List<MessageDetails> messageDetails, List<Bundle> bundles,
            Continuation<? super Boolean> continuation);

    /**
     * Takes a conversation plus a stanza id and completes with Message objects.
     * getMessageByConversationPaginated instead takes a conversation uid and a limit and completes
     * with MessageDetails.
     */
    Object getMessages(Conversation conversation, String stanzaId, Continuation<? super List<Message>> continuation);

    Object readMessages(Conversation conversation, String lastMsgId, Continuation<? super Unit> continuation);

    Object getTotalMessagesCount(Continuation<? super Integer> continuation);

    Object unArchiveConversationOfMessage(Message message, Continuation<? super Unit> continuation);

    /**
     * deleteParticipant is overloaded: this form takes group and user uids, and the form further
     * down takes a Participant object.
     */
    Object deleteParticipant(long groupUid, long userUid, Continuation<? super Unit> continuation);

    Object getAllUsers(Continuation<? super List<User>> continuation);

    /**
     * Single inserts such as insertGroup, insertUser, insertParticipant and insertConversation
     * complete with an object of the inserted type. The list forms insertGroups, insertUsersBatch
     * and insertConversations complete with Unit, while insertUsers completes with a list of User.
     */
    Object insertGroup(Group group, Continuation<? super Group> continuation);

    /**
     * findOrCreateConversation and getConversationNoCreate take the same Group and User pair, and
     * both complete with a Conversation.
     */
    Object findOrCreateConversation(Group group, User myUser, Continuation<? super Conversation> continuation);

    Object getParticipantsDirect(List<Participant> participants, Continuation<? super List<Participant>> continuation);

    Object updateGroup(Group group, Continuation<? super Unit> continuation);

    Object insertUsers(List<User> users, Continuation<? super List<User>> continuation);

    Object unArchiveConversation(Conversation conversation, Continuation<? super Unit> continuation);

    Object updateUser(User user, Continuation<? super Unit> continuation);

    Object deleteParticipantsByGroup(long groupUid, Continuation<? super Unit> continuation);

    Object getMessageByConversationPaginated(long conversationUid, long limit, Continuation<? super List<MessageDetails>> continuation);

    Object updateParticipant(Participant participant, Continuation<? super Unit> continuation);

    Object updateUsers(List<User> users, Continuation<? super Unit> continuation);

    Object nuke(Continuation<? super Unit> continuation);

    Object updateMessage(Message message, Continuation<? super Unit> continuation);

    Object getConversationNoCreate(Group group, User user, Continuation<? super Conversation> continuation);

    Object insertConversations(List<Conversation> conversations, Continuation<? super Unit> continuation);

    Object getGroup(String groupId, String serverName, Continuation<? super Group> continuation);

    Object insertParticipant(Participant participant, Continuation<? super Participant> continuation);

    Object getGroupsUidByUserUid(long userUid, Continuation<? super List<Long>> continuation);

    Object populateNames(Continuation<? super Unit> continuation);

    Object getGroupsByUserUid(long userUid, Continuation<? super List<Group>> continuation);

    Object syncNativeContactsWithSystemContacts(Continuation<? super Unit> continuation);

    Object isMessageExists(String messageId, Continuation<? super Boolean> continuation);

    /**
     * The keyword searches, including the in-conversation variant below, all return LiveData of
     * ConversationDetails lists, so even the message searches yield conversation rows rather than
     * Message objects.
     */
    LiveData<List<ConversationDetails>> searchUserByKeyword(String keyword);

    LiveData<List<ConversationDetails>> searchGroupByKeyword(String keyword);

    Object deleteMessageById(String messageId, Continuation<? super Unit> continuation);

    /**
     * archiveConversationId and unArchiveConversationId address a conversation by a target JID
     * string. archiveConversation and unArchiveConversation take a Conversation object, and
     * unArchiveConversationOfMessage takes a Message.
     */
    Object unArchiveConversationId(String targetJid, Continuation<? super Unit> continuation);

    Object insertUser(User user, Continuation<? super User> continuation);

    LiveData<List<MessageDetails>> observeMessagesByConversation(long conversationUid);

    Object insertGroups(List<Group> groups, Continuation<? super Unit> continuation);

    LiveData<Group> observeGroup(long uid, String groupJid);

    /**
     * Takes both a callback and a continuation typed over the same status list.
     */
    Object getMsgStatus(boolean isGroup, String msgId, int state,
            Function1<? super List<MessageStatusDB.Companion.MsgStatus>, Unit> callback,
            Continuation<? super List<MessageStatusDB.Companion.MsgStatus>> continuation);

    /**
     * isGroupExists and getGroup take the same groupId and serverName pair, so a group is looked
     * up here by both values together.
     */
    Object isGroupExists(String groupId, String serverName, Continuation<? super Boolean> continuation);

    Object insertLocation(Location location, Continuation<? super Unit> continuation);

    Object isParticipantExists(long groupUid, long userUid, Continuation<? super Boolean> continuation);

    Object insertSystemMessage(SystemMessage systemMessage, Continuation<? super Unit> continuation);

    LiveData<List<ConversationDetails>> searchMessageByKeyword(String keyword);

    Object insertAttachment(Attachment attachment, Continuation<? super Unit> continuation);

    Object getLastMessageOfServer(String serverName, Continuation<? super Message> continuation);

    Object archiveConversation(Conversation conversation, Continuation<? super Unit> continuation);

    LiveData<ConversationDetails> observeConversationById(long conversationUid);

    Object insertUsersBatch(List<User> users, Continuation<? super Unit> continuation);

    LiveData<List<ConversationDetails>> searchMessageByKeywordInConversation(String keyword, long conversationUid);

    /**
     * Takes the time as a long, whereas countMessagesAfter takes a java.util.Date.
     */
    Object getSentAndDeliveredMessages(Conversation conversation, long time, Continuation<? super List<Message>> continuation);

    Object getAllAttachments(Continuation<? super List<MessageDetails>> continuation);

    Object updateMessages(List<Message> messages, Continuation<? super Unit> continuation);

    Object getMessage(String messageId, Continuation<? super Message> continuation);

    Object insertConversation(Conversation conversation, Continuation<? super Conversation> continuation);

    /**
     * Counts are typed differently: getUnreadCount and getTotalMessagesCount complete with
     * Integer, countMessagesAfter with Long, and observeUnreadCount offers an Integer LiveData.
     */
    Object getUnreadCount(long senderUserUid, Continuation<? super Integer> continuation);

    Object getMessageDetailsById(String messageId, Continuation<? super MessageDetails> continuation);

    Object getLastOneToOneMessage(Continuation<? super Message> continuation);

    Object getAllGroups(Continuation<? super List<Group>> continuation);

    Object getLastGroupMessage(Continuation<? super Message> continuation);

    Object deleteParticipant(Participant participant, Continuation<? super Unit> continuation);

    Object countMessagesAfter(long conversationUid, Date date, Continuation<? super Long> continuation);

    Object updateAttachment(Attachment attachment, Continuation<? super Unit> continuation);

    LiveData<List<MessageDetails>> observeMessagesByConversationPaginated(long conversationUid, long limit);

    Object archiveConversationId(String targetJid, Continuation<? super Unit> continuation);

    LiveData<List<ParticipantUser>> observeParticipantsByGroup(long groupUid);

    Object insertMessage(Message message, Continuation<? super Unit> continuation);

    Object getConversationByGroup(long groupUid, Continuation<? super ConversationDetails> continuation);

    Object markAsExternalPartyGroupChat(long groupUid, Continuation<? super Unit> continuation);

    LiveData<Integer> observeUnreadCount();

    Object isMemberOfGroup(long groupUid, Continuation<? super Boolean> continuation);

    /**
     * Static helper that lets Java callers invoke insertBatchMessages with default arguments.
     */
    final class DefaultImpls {
        // Calls insertBatchMessages, using empty lists for the arguments whose bit is set in the mask.
        public static Object insertBatchMessagesWithDefaults(MessageDataSource dataSource, List messages,
                List attachments, List locations, List systemMessages, List messageDetails, List bundles,
                Continuation continuation, int mask, Object superMarker) {
            // A non-null superMarker marks a super call with defaults, which is refused with
            // UnsupportedOperationException before the data source is called.
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: insertBatchMessages");
            }
            // Bit 0x10 stands for the fifth argument and 0x20 for the sixth. For example, mask
            // 0x30 replaces both messageDetails and bundles with empty lists, while mask 0x10
            // replaces only messageDetails. Lower bits have no effect, since the first four lists
            // are always passed through unchanged.
            return dataSource.insertBatchMessages(messages, attachments, locations, systemMessages,
                    (mask & 0x10) != 0 ? CollectionsKt.emptyList() : messageDetails,
                    (mask & 0x20) != 0 ? CollectionsKt.emptyList() : bundles, continuation);
        }
    }
}
