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

/**
 * Storage for users, groups, participants, conversations and messages. Methods ending in a
 * Continuation are asynchronous, and their result type is the continuation's type argument while
 * the declared return is just Object. Methods returning LiveData give an observable view instead.
 */
public interface MessageDataSource {

    Object getParticipants(long groupUid, Continuation<? super List<ParticipantUser>> continuation);

    Object saveConversation(Conversation conversation, Continuation<? super Unit> continuation);

    Object getConversationDetails(long conversationId, Continuation<? super ConversationDetails> continuation);

    Object markConversationUpdated(long conversationId, long timestamp, Continuation<? super Unit> continuation);

    /**
     * stanzaId and messageId are separate keys. hasMessage, getMessages, getMessageByStanzaId and
     * deleteMessagesByStanzaId use the stanza id, while getMessageById, getMessageDetailsById and
     * deleteMessageById use the message id.
     */
    Object hasMessage(String stanzaId, Continuation<? super Boolean> continuation);

    Object getAllConversations(Continuation<? super List<ConversationDetails>> continuation);

    LiveData<Boolean> observeIsMember(long uid, long myUserUid);

    LiveData<List<ConversationDetails>> observeConversations();

    Object findUser(String name, String domain, Continuation<? super User> continuation);

    Object getUserByUid(long userUid, Continuation<? super User> continuation);

    /**
     * Reports the outcome as a Boolean. DefaultImpls lets messageDetails and bundles default to
     * empty lists.
     */
    Object insertBatchMessages(List<Message> messages, List<Attachment> attachments, List<Location> locations,
            List<SystemMessage> systemMessages, List<MessageDetails> messageDetails, List<Bundle> bundles,
            Continuation<? super Boolean> continuation);

    Object getMessages(Conversation conversation, String stanzaId, Continuation<? super List<Message>> continuation);

    Object deleteMessages(Conversation conversation, String stanzaId, Continuation<? super Unit> continuation);

    Object getUnreadCount(Continuation<? super Integer> continuation);

    Object saveMessage(Message message, Continuation<? super Unit> continuation);

    Object deleteMessagesOlderThan(long conversationId, long before, Continuation<? super Unit> continuation);

    Object getAllUsers(Continuation<? super List<User>> continuation);

    Object insertGroup(Group group, Continuation<? super Group> continuation);

    Object findOrCreateConversation(Group group, User myUser, Continuation<? super Conversation> continuation);

    Object saveParticipants(List<Participant> participants, Continuation<? super List<Participant>> continuation);

    Object deleteGroup(Group group, Continuation<? super Unit> continuation);

    Object saveUsers(List<User> users, Continuation<? super List<User>> continuation);

    Object updateConversation(Conversation conversation, Continuation<? super Unit> continuation);

    Object saveUser(User user, Continuation<? super Unit> continuation);

    Object deleteConversation(long conversationId, Continuation<? super Unit> continuation);

    Object getMessageDetails(long conversationId, long sinceId, Continuation<? super List<MessageDetails>> continuation);

    Object removeParticipant(Participant participant, Continuation<? super Unit> continuation);

    Object deleteUsers(List<User> users, Continuation<? super Unit> continuation);

    Object clearDatabase(Continuation<? super Unit> continuation);

    Object updateMessage(Message message, Continuation<? super Unit> continuation);

    Object createConversation(Group group, User myUser, Continuation<? super Conversation> continuation);

    Object deleteConversations(List<Conversation> conversations, Continuation<? super Unit> continuation);

    Object getGroupByName(String name, String domain, Continuation<? super Group> continuation);

    Object updateParticipant(Participant participant, Continuation<? super Participant> continuation);

    Object getUserUids(long groupUid, Continuation<? super List<Long>> continuation);

    Object clearConversations(Continuation<? super Unit> continuation);

    Object getGroupsByUser(long userUid, Continuation<? super List<Group>> continuation);

    Object clearMessages(Continuation<? super Unit> continuation);

    Object hasUser(String jid, Continuation<? super Boolean> continuation);

    LiveData<List<ConversationDetails>> observeConversationsByJid(String jid);

    LiveData<List<ConversationDetails>> observeConversationsByGroupJid(String groupJid);

    Object deleteMessageById(String messageId, Continuation<? super Unit> continuation);

    Object deleteMessagesByStanzaId(String stanzaId, Continuation<? super Unit> continuation);

    Object updateUser(User user, Continuation<? super User> continuation);

    LiveData<List<MessageDetails>> observeMessages(long conversationId);

    Object deleteGroups(List<Group> groups, Continuation<? super Unit> continuation);

    LiveData<Group> observeGroup(long uid, String groupJid);

    /**
     * Takes both a callback and a continuation typed over the same status list. timestamp is an
     * int here, while the other times in this interface are long.
     */
    Object getMessageStatuses(boolean from, String stanzaId, int timestamp,
            Function1<? super List<MessageStatusDB.Companion.MsgStatus>, Unit> callback,
            Continuation<? super List<MessageStatusDB.Companion.MsgStatus>> continuation);

    Object isUserInGroup(String groupJid, String userJid, Continuation<? super Boolean> continuation);

    Object saveLocation(Location location, Continuation<? super Unit> continuation);

    Object isParticipant(long conversationUid, long myUserUid, Continuation<? super Boolean> continuation);

    Object saveSystemMessage(SystemMessage systemMessage, Continuation<? super Unit> continuation);

    LiveData<List<ConversationDetails>> observeConversationsByTitle(String title);

    Object saveAttachment(Attachment attachment, Continuation<? super Unit> continuation);

    Object getMessageById(String messageId, Continuation<? super Message> continuation);

    Object removeConversation(Conversation conversation, Continuation<? super Unit> continuation);

    LiveData<ConversationDetails> observeConversation(long conversationId);

    Object updateUsers(List<User> users, Continuation<? super Unit> continuation);

    LiveData<List<ConversationDetails>> observeConversationsByUserUid(String jid, long userUid);

    Object getMessagesBefore(Conversation conversation, long before, Continuation<? super List<Message>> continuation);

    Object getAllMessageDetails(Continuation<? super List<MessageDetails>> continuation);

    Object saveMessages(List<Message> messages, Continuation<? super Unit> continuation);

    Object getMessageByStanzaId(String stanzaId, Continuation<? super Message> continuation);

    Object getOrSaveConversation(Conversation conversation, Continuation<? super Conversation> continuation);

    Object getUnreadCountForConversation(long conversationUid, Continuation<? super Integer> continuation);

    Object getMessageDetailsById(String messageId, Continuation<? super MessageDetails> continuation);

    Object getLastMessage(Continuation<? super Message> continuation);

    Object getAllGroups(Continuation<? super List<Group>> continuation);

    Object getFirstMessage(Continuation<? super Message> continuation);

    Object deleteParticipant(Participant participant, Continuation<? super Unit> continuation);

    /**
     * The cutoff is a Date here, whereas deleteMessagesOlderThan and getMessagesBefore take long
     * values.
     */
    Object getMessageCountSince(long conversationId, Date date, Continuation<? super Long> continuation);

    Object deleteAttachment(Attachment attachment, Continuation<? super Unit> continuation);

    LiveData<List<MessageDetails>> observeMessagesInRange(long conversationId, long since);

    Object deleteUserByJid(String jid, Continuation<? super Unit> continuation);

    LiveData<List<ParticipantUser>> observeParticipants(long groupUid);

    Object deleteMessage(Message message, Continuation<? super Unit> continuation);

    Object getConversationInfo(long conversationUid, Continuation<? super ConversationDetails> continuation);

    Object deleteGroupByUid(long groupUid, Continuation<? super Unit> continuation);

    LiveData<Integer> observeUnreadCount();

    Object isConversationArchived(long uid, Continuation<? super Boolean> continuation);

    /**
     * Static helper that fills the defaulted arguments of insertBatchMessages from a bitmask.
     */
    final class DefaultImpls {
        // Calls insertBatchMessages, using empty lists for the arguments whose bit is set in the mask.
        public static Object insertBatchMessagesWithDefaults(MessageDataSource dataSource, List messages,
                List attachments, List locations, List systemMessages, List messageDetails, List bundles,
                Continuation continuation, int mask, Object superMarker) {
            // Any non-null superMarker throws, so callers must pass null.
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: insertBatchMessages");
            }
            // Bit 0x10 replaces messageDetails and bit 0x20 replaces bundles. Mask 0x30 empties
            // both, while 0x0F changes nothing because the first four lists are always passed
            // through.
            return dataSource.insertBatchMessages(messages, attachments, locations, systemMessages,
                    (mask & 0x10) != 0 ? CollectionsKt.emptyList() : messageDetails,
                    (mask & 0x20) != 0 ? CollectionsKt.emptyList() : bundles, continuation);
        }
    }
}
