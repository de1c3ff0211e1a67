/*
 * Inserts user-to-conversation links through a coroutine-style API: insert hands Room a Callable
 * that runs the insertion adapter's INSERT OR REPLACE inside a transaction and resumes the
 * continuation with Unit once it commits.
 */
package unnamed;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.MultiUserConversation;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO of the MultiUserConversation table. userUid is the key, so inserting a link for a user
 * replaces the user's earlier link.
 */
public final class MultiUserConversationDao_Impl implements MultiUserConversationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MultiUserConversation> __insertionAdapterOfMultiUserConversation;

  public MultiUserConversationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMultiUserConversation = new EntityInsertionAdapter<MultiUserConversation>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `MultiUserConversation` (`userUid`,`conversationUid`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MultiUserConversation value) {
        // Bind positions follow the column order in the query: 1 is userUid and 2 is
        // conversationUid.
        stmt.bindLong(1, value.getUserUid());
        stmt.bindLong(2, value.getConversationUid());
      }
    };
  }

  @Override
  public Object insert(final MultiUserConversation link,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfMultiUserConversation.insert(link);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction runs even when the insert throws; without setTransactionSuccessful the
          // write is rolled back and the exception reaches the caller.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
