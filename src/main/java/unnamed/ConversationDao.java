package unnamed;

import androidx.lifecycle.LiveData;

import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.ConversationDetails;

import java.util.List;

/**
 * Methods ending in a yf0 argument return Object and hand back their typed result through it.
 * getAllConversations returns directly, and the observe methods return LiveData.
 */
public interface ConversationDao {
    Object countConversations(yf0<? super Integer> continuation);

    Object deleteAll(yf0<? super d35> continuation);

    Object deleteConversation(Conversation conversation, yf0<? super Integer> continuation);

    Object fetchDetails(long conversationId, yf0<? super ConversationDetails> continuation);

    /**
     * Looks up one conversation by a pair of ids.
     */
    Object findConversation(long firstId, long secondId, yf0<? super Conversation> continuation);

    Object findDetails(long conversationId, yf0<? super ConversationDetails> continuation);

    List<Conversation> getAllConversations();

    Object getDetails(long conversationId, yf0<? super ConversationDetails> continuation);

    Object insertConversation(Conversation conversation, yf0<? super Long> continuation);

    Object insertConversations(List<Conversation> conversations, yf0<? super d35> continuation);

    Object loadAllDetails(yf0<? super List<ConversationDetails>> continuation);

    LiveData<List<ConversationDetails>> observeAllDetails();

    LiveData<ConversationDetails> observeDetailsById(long conversationId);

    Object updateConversation(Conversation conversation, yf0<? super Integer> continuation);

    Object updateLastMessageTime(long conversationId, long lastMessageTime, yf0<? super d35> continuation);
}
