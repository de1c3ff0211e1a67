package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.MultiUserConversation;

/**
 * DAO of the MultiUserConversation table (user uid to conversation uid links).
 * A user has at most one link (userUid is the key); inserting replaces it.
 */
public interface MultiUserConversationDao {
    Object insert(MultiUserConversation link, Continuation<? super Unit> continuation);
}
