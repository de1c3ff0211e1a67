/*
 * Declares the reads and writes of stored messages: inserts, updates and deletes by message, id or
 * conversation, plus counts, lookups, searches and pages. Results come back in three ways: through
 * a Continuation, as LiveData that a screen observes, or, for getMessageDetails alone, returned
 * directly from the call. Conversations are addressed by a long uid and messages by a String id.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.Message;
import com.welsanor.messaging.v2.data.MessageDetails;

import java.util.Date;
import java.util.List;

/**
 * DAO of the Message table (implemented by MessageDaoImpl). Methods ending in a Continuation
 * argument are suspending: they return Object and hand back their typed result through it.
 */
public interface MessageDao {
    Object insertMessage(Message message, Continuation<? super Long> continuation);

    Object insertMessages(List<Message> messages, Continuation<? super List<Long>> continuation);

    Object updateMessages(List<Message> messages, Continuation<? super Unit> continuation);

    /**
     * Deleting by entity gives an Integer back, while deleteById gives Unit.
     */
    Object deleteMessage(Message message, Continuation<? super Integer> continuation);

    /**
     * Moves every message of the old conversation to the new one.
     */
    Object updateInConversation(long oldConversationUid, long newConversationUid, Continuation<? super Unit> continuation);

    Object deleteById(String messageId, Continuation<? super Unit> continuation);

    Object deleteByConversation(long conversationUid, Continuation<? super Integer> continuation);

    Object deleteAllMessages(Continuation<? super Unit> continuation);

    /**
     * Searches return LiveData, so observers get new results as the table changes rather than a
     * single answer.
     */
    LiveData<List<ConversationDetails>> searchInConversation(String text, long conversationUid);

    Object countMessages(Continuation<? super Integer> continuation);

    /**
     * This takes the time as a Date, as getUnreadMessagesBefore does, while getPendingMessages
     * takes a long dateTime.
     */
    Object countMessagesSince(long conversationUid, Date date, Continuation<? super Long> continuation);

    Object existsById(String messageId, Continuation<? super Boolean> continuation);

    Object getMessageById(String messageId, Continuation<? super Message> continuation);

    Object getPendingMessages(long conversationUid, long dateTime, Continuation<? super List<Message>> continuation);

    Object getUnreadMessagesBefore(long conversationUid, Date date, Continuation<? super List<Message>> continuation);

    LiveData<List<ConversationDetails>> searchConversations(String text);

    /**
     * The result is neither suspending nor LiveData, so the calling thread waits for the query.
     */
    MessageDetails getMessageDetails(String messageId);

    Object getLatestIncomingGroupMessage(Continuation<? super Message> continuation);

    Object getLatestIncomingIndividualMessage(Continuation<? super Message> continuation);

    Object getLatestIncomingGroupMessageByServerName(String serverName, Continuation<? super Message> continuation);

    LiveData<List<MessageDetails>> getConversationMessagesLive(long conversationUid);

    /**
     * Both limit here and limit and offset in getMessagesPage are longs; this version stays live,
     * while getMessagesPage answers once.
     */
    LiveData<List<MessageDetails>> getConversationMessagesLimited(long conversationUid, long limit);

    LiveData<Integer> countUnread();

    Object countUnreadFromSender(long senderUserUid, Continuation<? super Integer> continuation);

    Object getMessagesWithAttachments(Continuation<? super List<MessageDetails>> continuation);

    Object getMessagesPage(long conversationUid, long limit, long offset, Continuation<? super List<MessageDetails>> continuation);
}
