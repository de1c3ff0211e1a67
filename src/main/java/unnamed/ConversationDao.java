/*
 * Declares the data-access contract for conversations and their details. It covers counting,
 * inserting one or many, updating, deleting, looking up by id or by a pair of ids, reading all
 * details once, and observing all details or one conversation's details.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.ConversationDetails;

import java.util.List;

/**
 * Methods ending in a Continuation argument return Object and hand back their typed result through it.
 * getAllConversations returns directly, and the observe methods return LiveData.
 */
public interface ConversationDao {
    Object countConversations(Continuation<? super Integer> continuation);

    Object deleteAll(Continuation<? super Unit> continuation);

    Object delete(Conversation conversation, Continuation<? super Integer> continuation);

    /**
     * fetchDetails, loadDetailsById and getDetails have the same signature, so the interface alone
     * does not tell them apart; check the implementation before choosing one.
     */
    Object fetchDetails(long conversationId, Continuation<? super ConversationDetails> continuation);

    /**
     * Both ids are plain longs, so swapping the arguments compiles without error.
     */
    Object findConversation(long firstId, long secondId, Continuation<? super Conversation> continuation);

    Object loadDetailsById(long conversationId, Continuation<? super ConversationDetails> continuation);

    List<Conversation> getAllConversations();

    Object getDetails(long conversationId, Continuation<? super ConversationDetails> continuation);

    Object insertIgnore(Conversation conversation, Continuation<? super Long> continuation);

    Object insertConversations(List<Conversation> conversations, Continuation<? super Unit> continuation);

    Object loadAllDetails(Continuation<? super List<ConversationDetails>> continuation);

    LiveData<List<ConversationDetails>> observeAllDetails();

    LiveData<ConversationDetails> observeDetailsById(long conversationId);

    Object update(Conversation conversation, Continuation<? super Integer> continuation);

    /**
     * The user uid comes before the conversation uid, and both are longs, so passing them in the
     * wrong order compiles silently.
     */
    Object updateTargetUser(long userUid, long conversationUid, Continuation<? super Unit> continuation);
}
