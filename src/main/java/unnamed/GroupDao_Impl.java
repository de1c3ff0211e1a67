/*
 * Maps rows of the Group table to and from Group objects and runs the table's queries in a Room
 * database. Writes go through two statement adapters that the constructor builds once. Each write
 * runs in a transaction on Room's coroutine executor. One-row reads share __querySingle and list
 * reads fill a list, and both turn rows into Groups with __entityCursorConverter_Group. The two
 * observing methods return LiveData that Room's invalidation tracker re-runs when a listed table
 * changes. searchConversations joins conversations, groups, messages and users into one row per
 * group conversation.
 */
package unnamed;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.MessageDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO of the Group table of the message database. A group is one row per (id, serverName);
 * uid 0 is inserted as NULL so the database assigns the key.
 */
public final class GroupDao_Impl implements GroupDao {
  /**
   * The database whose transactions, queries and invalidation tracker every method here uses.
   */
  private final RoomDatabase __db;

  /**
   * Binds a Group into the INSERT statement that insertGroup runs.
   */
  private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

  /**
   * Binds a Group into the UPDATE statement that updateGroup runs.
   */
  private final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup;

  /**
   * Handed to ConversationRows so that searchConversations can read the conversation and message
   * columns into their types.
   */
  private final DateConverter __dateConverter = new DateConverter();

  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        // Any uid other than 0 is written as given. OR ABORT makes a conflicting row, such as a
        // uid that already exists, fail the statement with an exception.
        return "INSERT OR ABORT INTO `Group` (`uid`,`id`,`name`,`serverName`,`isExternalPartyGroupChat`,`type`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        // Slot 1 gets the uid unchanged; the nullif in the SQL decides whether it is kept or
        // replaced by NULL.
        stmt.bindLong(1, value.getUid());
        stmt.bindString(2, value.getId());
        stmt.bindString(3, value.getName());
        stmt.bindString(4, value.getServerName());
        // The flag is stored as 1 or 0. Readers turn it back into a boolean with != 0.
        final int _tmp = value.isExternalPartyGroupChat() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.getType());
      }
    };
    this.__updateAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        // Matches the row by uid and rewrites every column. A Group whose uid has no row updates
        // nothing and raises no error.
        return "UPDATE OR ABORT `Group` SET `uid` = ?,`id` = ?,`name` = ?,`serverName` = ?,`isExternalPartyGroupChat` = ?,`type` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindString(2, value.getId());
        stmt.bindString(3, value.getName());
        stmt.bindString(4, value.getServerName());
        final int _tmp = value.isExternalPartyGroupChat() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.getType());
        // Slot 7 is the WHERE uid and is bound to the same value as slot 1, so this update never
        // changes a row's key.
        stmt.bindLong(7, value.getUid());
      }
    };
  }

  @Override
  public Object insertGroup(final Group group, final Continuation<? super Long> continuation) {
    // The true flag runs the callable as a transaction on Room's transaction executor. The caller
    // suspends until the row is written.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the rowid of the new row, which is the key the database chose when uid was 0.
          final Long _result = __insertionAdapterOfGroup.insertAndReturnId(group);
          // Reached only when the insert did not throw. Without this call, endTransaction rolls
          // back, so a failed insert leaves no row and its exception reaches the caller.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateGroup(final Group group, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The changed-row count that handle returns is not passed on; the caller gets Unit
          // whether or not a row matched.
          __updateAdapterOfGroup.handle(group);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object findGroup(final String id, final String serverName,
      final Continuation<? super Group> continuation) {
    // LIMIT 1 picks one row for an (id, serverName) pair. A null argument is bound as SQL NULL,
    // and id = NULL is never true, so a null id or serverName finds no row and the result is null.
    final String _sql = "SELECT * FROM `Group` WHERE id = ? AND serverName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    _argIndex = 2;
    if (serverName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverName);
    }
    // Hands the bound statement over to __querySingle, which releases it after its one run.
    return __querySingle(_statement, continuation);
  }

  @Override
  public Object getGroup(final long uid, final Continuation<? super Group> continuation) {
    // uid is the key, so this matches at most one row; no match gives null.
    final String _sql = "SELECT * FROM `Group` WHERE uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, uid);
    return __querySingle(_statement, continuation);
  }

  @Override
  public Object getAllGroups(final Continuation<? super List<Group>> continuation) {
    final String _sql = "SELECT * FROM `Group`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs the read without a transaction. The cancellation signal lets Room stop the query
    // if the coroutine is cancelled.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Group>>() {
      @Override
      public List<Group> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Sized to the row count; an empty table gives an empty list, never null.
          final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_Group(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released after this single run, so each call acquires a new one.
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<Group> observeGroup(final long uid) {
    final String _sql = "SELECT * FROM `Group` WHERE uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, uid);
    // Room re-runs the callable whenever the Group table changes while the LiveData is observed.
    // The value is null while no row has that uid.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Group"}, false, new Callable<Group>() {
      @Override
      public Group call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Group _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_Group(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Every re-run of the query reuses this statement, so it can be released only when the
        // callable itself is collected, not after each run.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<ConversationDetails>> searchConversations(final String keyword) {
    // Group conversations whose group name contains the keyword, each with its newest message
    // (and that message's sender) and its unread count, newest first.
    final String _sql = "\n"
            + "        SELECT C.*, G.id AS groupId, G.name AS groupName, G.serverName AS groupServerName,\n"
            + "            G.isExternalPartyGroupChat AS groupIsExternalPartyGroupChat, G.type AS groupType,\n"
            + "            (SELECT count(*) FROM Message WHERE NOT isRead AND inConversationUid = C.uid) AS unreadMessageCount,\n"
            + "            M.messageId, M.inConversationUid, M.dateTime, M.body, M.state, M.replyMessageId, M.isIncoming,\n"
            + "            M.isRead, M.senderUserUid, M.isSms, S.id AS senderId, S.serverName AS senderServerName,\n"
            + "            S.firstName AS senderFirstName, S.lastName AS senderLastName, S.externalIdentifier AS senderExternalIdentifier\n"
            + "        FROM Conversation AS C\n"
            + "        JOIN `Group` AS G ON G.uid = C.targetGroupUid\n"
            + "        LEFT JOIN Message AS M ON M.messageId = (SELECT messageId FROM Message WHERE inConversationUid = C.uid ORDER BY dateTime DESC LIMIT 1)\n"
            + "        LEFT JOIN User AS S ON S.uid = M.senderUserUid\n"
            + "        WHERE C.isGroup AND G.name LIKE ('%' || ? || '%')\n"
            + "        ORDER BY M.dateTime DESC\n"
            + "    ";
    // The keyword sits between two % wildcards, so "ab" matches any group name that contains ab.
    // SQLite's LIKE ignores the case of ASCII letters, and a % or _ inside the keyword also acts
    // as a wildcard. A null keyword makes the pattern NULL, which matches no row.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (keyword == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, keyword);
    }
    // A write to any of these four tables re-runs the whole query, since each one feeds columns of
    // the result.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Conversation", "Group", "Message", "User"}, false, new Callable<List<ConversationDetails>>() {
      @Override
      public List<ConversationDetails> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The group's uid is read from the conversation's targetGroupUid, which the join makes
          // equal to G.uid. The other group columns come through the aliases in the SELECT.
          final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfGroupServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupServerName");
          final int _cursorIndexOfGroupIsExternalPartyGroupChat = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIsExternalPartyGroupChat");
          final int _cursorIndexOfGroupType = CursorUtil.getColumnIndexOrThrow(_cursor, "groupType");
          // The unread count is the number of the conversation's messages whose isRead is false,
          // and 0 when there are none.
          final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
          final List<ConversationDetails> _result = new ArrayList<ConversationDetails>(_cursor.getCount());
          // A conversation with no messages still gives a row because Message and User are
          // left-joined, and its message columns are NULL. SQLite sorts NULL below every value, so
          // under ORDER BY M.dateTime DESC such rows come after all the others.
          while (_cursor.moveToNext()) {
            final Conversation _tmpConversation = ConversationRows.readConversation(_cursor, __dateConverter);
            final Group _tmpGroup = new Group(_cursor.getLong(_cursorIndexOfTargetGroupUid),
                _cursor.getString(_cursorIndexOfGroupId),
                _cursor.getString(_cursorIndexOfGroupName),
                _cursor.getString(_cursorIndexOfGroupServerName),
                _cursor.getInt(_cursorIndexOfGroupIsExternalPartyGroupChat) != 0,
                _cursor.getInt(_cursorIndexOfGroupType));
            final MessageDetails _tmpDisplayMessage = ConversationRows.readDisplayMessage(_cursor, __dateConverter);
            // Each row becomes one ConversationDetails holding its conversation, its group, the
            // newest message read by ConversationRows, and the unread count.
            _result.add(new ConversationDetails(_tmpConversation, _tmpGroup, null, _tmpDisplayMessage,
                _cursor.getInt(_cursorIndexOfUnreadMessageCount)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As in observeGroup, the statement lives as long as the callable that re-runs it.
        _statement.release();
      }
    });
  }

  /**
   * Runs a one-row Group query for findGroup and getGroup without a transaction and resumes the
   * continuation with the first row, or null. It owns the statement: the finally block releases it
   * after this single run, so callers must not reuse it.
   */
  private Object __querySingle(final RoomSQLiteQuery _statement,
      final Continuation<? super Group> continuation) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Group>() {
      @Override
      public Group call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Group _result;
          // moveToFirst returns false when no row matched, which gives null.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_Group(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Looks up each column by name rather than position, so it works for any SELECT that returns the
   * six Group columns under their own names. A missing column makes getColumnIndexOrThrow throw.
   */
  private Group __entityCursorConverter_Group(Cursor cursor) {
    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
    final int _cursorIndexOfServerName = CursorUtil.getColumnIndexOrThrow(cursor, "serverName");
    final int _cursorIndexOfIsExternalPartyGroupChat = CursorUtil.getColumnIndexOrThrow(cursor, "isExternalPartyGroupChat");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
    // The stored flag 1 becomes true and 0 becomes false.
    return new Group(cursor.getLong(_cursorIndexOfUid),
        cursor.getString(_cursorIndexOfId),
        cursor.getString(_cursorIndexOfName),
        cursor.getString(_cursorIndexOfServerName),
        cursor.getInt(_cursorIndexOfIsExternalPartyGroupChat) != 0,
        cursor.getInt(_cursorIndexOfType));
  }

  /**
   * Empty, because this DAO asks Room for no converter class; its DateConverter is constructed in
   * the field above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
