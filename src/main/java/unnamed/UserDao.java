package unnamed;

import androidx.lifecycle.LiveData;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.User;

import java.util.List;

/**
 * DAO of the User table of the message database.
 * Methods ending in a Continuation argument are suspending, as in the other DAOs of MessageDatabase.
 */
public interface UserDao {
    Object findUser(String id, String serverName, Continuation<? super User> continuation);

    Object getUser(long uid, Continuation<? super User> continuation);

    Object getAllUsers(Continuation<? super List<User>> continuation);

    /** Returns the uid of the new row. */
    Object insertUser(User user, Continuation<? super Long> continuation);

    Object updateUser(User user, Continuation<? super Unit> continuation);

    Object updateUsers(List<User> users, Continuation<? super Unit> continuation);

    /** One-to-one conversations whose user's id, first or last name contains the keyword. */
    LiveData<List<ConversationDetails>> searchConversations(String keyword);
}
