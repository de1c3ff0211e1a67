package unnamed;

import androidx.lifecycle.LiveData;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.Group;

import java.util.List;

/**
 * DAO of the Group table of the message database.
 * Methods ending in a Continuation argument are suspending, as in the other DAOs of MessageDatabase.
 */
public interface GroupDao {
    Object findGroup(String id, String serverName, Continuation<? super Group> continuation);

    Object getGroup(long uid, Continuation<? super Group> continuation);

    Object getAllGroups(Continuation<? super List<Group>> continuation);

    /** Returns the uid of the new row. */
    Object insertGroup(Group group, Continuation<? super Long> continuation);

    Object updateGroup(Group group, Continuation<? super Unit> continuation);

    LiveData<Group> observeGroup(long uid);

    /** Group conversations whose group name contains the keyword. */
    LiveData<List<ConversationDetails>> searchConversations(String keyword);
}
