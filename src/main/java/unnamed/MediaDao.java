package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.Location;
import com.welsanor.messaging.v2.data.SystemMessage;

import java.util.List;

/**
 * DAO of the message database, as MessageDatabase names it.
 * Holds the Location and SystemMessage rows that go with messages (attachments are in AttachmentDao).
 */
public interface MediaDao {
    Object insertLocations(List<Location> locations, Continuation<? super Unit> continuation);

    Object insertSystemMessages(List<SystemMessage> systemMessages, Continuation<? super Unit> continuation);

    Object systemMessageExists(String inMessageId, Continuation<? super Boolean> continuation);
}
