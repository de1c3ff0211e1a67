/*
 * Implements the suspending MediaDao methods on a RoomDatabase. The constructor builds one
 * insertion adapter per table, and each adapter pairs an INSERT OR REPLACE statement with a bind
 * method that fills its placeholders from the entity's getters. The two insert methods run their
 * adapter inside a transaction on Room's coroutine executor. systemMessageExists runs an EXISTS
 * query that is cancelled along with the calling coroutine. Every method returns Object because
 * its typed result comes back through the Continuation.
 */
package unnamed;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.Location;
import com.welsanor.messaging.v2.data.SystemMessage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO of the Location and SystemMessage tables. Both are keyed by the id of their message,
 * so a message stored again replaces its location or system message.
 */
public final class MediaDao_Impl implements MediaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Location> __insertionAdapterOfLocation;

  private final EntityInsertionAdapter<SystemMessage> __insertionAdapterOfSystemMessage;

  public MediaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The statement's column order and the bind indexes 1 to 4 must match: inMessageId, isLive,
    // latitude, longitude.
    this.__insertionAdapterOfLocation = new EntityInsertionAdapter<Location>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Location` (`inMessageId`,`isLive`,`latitude`,`longitude`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Location value) {
        stmt.bindString(1, value.getInMessageId());
        stmt.bindString(2, value.isLive());
        stmt.bindString(3, value.getLatitude());
        stmt.bindString(4, value.getLongitude());
      }
    };
    this.__insertionAdapterOfSystemMessage = new EntityInsertionAdapter<SystemMessage>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `SystemMessage` (`inMessageId`,`userInvolvedUid`,`type`,`usersInvolvedUid`,`oldDisplay`,`details`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SystemMessage value) {
        stmt.bindString(1, value.getInMessageId());
        // userInvolvedUid and type are bound as longs and the other four columns as strings, each
        // at the index of its column in the statement above.
        stmt.bindLong(2, value.getUserInvolvedUid());
        stmt.bindLong(3, value.getType());
        stmt.bindString(4, value.getUsersInvolvedUid());
        stmt.bindString(5, value.getOldDisplay());
        stmt.bindString(6, value.getDetails());
      }
    };
  }

  @Override
  public Object insertLocations(final List<Location> locations,
      final Continuation<? super Unit> continuation) {
    // Passing true marks the work as transactional, so Room runs it on its transaction executor.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The whole list goes in one transaction. If any insert throws, setTransactionSuccessful
        // is skipped and endTransaction rolls every row of the list back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfLocation.insert(locations);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // This runs whether or not the insert succeeded, so the transaction is always closed.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertSystemMessages(final List<SystemMessage> systemMessages,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSystemMessage.insert(systemMessages);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object systemMessageExists(final String inMessageId,
      final Continuation<? super Boolean> continuation) {
    final String _sql = "SELECT EXISTS(SELECT * FROM SystemMessage WHERE inMessageId = ?)";
    // Room pools statements by placeholder count, here one; release in the finally block below
    // returns this one to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null id binds NULL. In SQL, inMessageId = NULL is never true, so the answer is then false.
    if (inMessageId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, inMessageId);
    }
    // This lets Room cancel the running query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false makes this a plain read outside any transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // EXISTS yields one row holding 1 or 0; the else branch covers a cursor with no row at
          // all.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0) != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          // The cursor is closed and the statement released even when reading throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * No type converters are needed, because every bound value is a string or a long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
