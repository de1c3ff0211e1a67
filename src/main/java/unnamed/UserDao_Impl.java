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
import com.welsanor.messaging.v2.data.Message;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.welsanor.messaging.v2.data.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO of the User table of the message database. A user is one row per (id, serverName);
 * uid 0 is inserted as NULL so the database assigns the key.
 */
public final class UserDao_Impl implements UserDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  private final EntityDeletionOrUpdateAdapter<User> __updateAdapterOfUser;

  private final DateConverter __dateConverter = new DateConverter();

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `User` (`uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindString(2, value.getId());
        stmt.bindString(3, value.getServerName());
        stmt.bindString(4, value.getFirstName());
        stmt.bindString(5, value.getLastName());
        stmt.bindString(6, value.getExternalIdentifier());
      }
    };
    this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `User` SET `uid` = ?,`id` = ?,`serverName` = ?,`firstName` = ?,`lastName` = ?,`externalIdentifier` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindString(2, value.getId());
        stmt.bindString(3, value.getServerName());
        stmt.bindString(4, value.getFirstName());
        stmt.bindString(5, value.getLastName());
        stmt.bindString(6, value.getExternalIdentifier());
        stmt.bindLong(7, value.getUid());
      }
    };
  }

  @Override
  public Object insertUser(final User user, final Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfUser.insertAndReturnId(user);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateUser(final User user, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfUser.handle(user);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateUsers(final List<User> users, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfUser.handleMultiple(users);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object findUser(final String id, final String serverName,
      final Continuation<? super User> continuation) {
    final String _sql = "SELECT * FROM User WHERE id = ? AND serverName = ? LIMIT 1";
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
    return __querySingle(_statement, continuation);
  }

  @Override
  public Object getUser(final long uid, final Continuation<? super User> continuation) {
    final String _sql = "SELECT * FROM User WHERE uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, uid);
    return __querySingle(_statement, continuation);
  }

  @Override
  public Object getAllUsers(final Continuation<? super List<User>> continuation) {
    final String _sql = "SELECT * FROM User";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<User>>() {
      @Override
      public List<User> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<User> _result = new ArrayList<User>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_User(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<ConversationDetails>> searchConversations(final String keyword) {
    // One-to-one conversations whose user matches by id, first or last name, each with its
    // newest message (and that message's sender) and its unread count, newest first.
    final String _sql = "\n"
            + "        SELECT C.*, U.id AS targetId, U.serverName AS targetServerName, U.firstName AS targetFirstName,\n"
            + "            U.lastName AS targetLastName, U.externalIdentifier AS targetExternalIdentifier,\n"
            + "            (SELECT count(*) FROM Message WHERE NOT isRead AND inConversationUid = C.uid) AS unreadMessageCount,\n"
            + "            M.messageId, M.inConversationUid, M.dateTime, M.body, M.state, M.replyMessageId, M.isIncoming,\n"
            + "            M.isRead, M.senderUserUid, M.isSms, S.id AS senderId, S.serverName AS senderServerName,\n"
            + "            S.firstName AS senderFirstName, S.lastName AS senderLastName, S.externalIdentifier AS senderExternalIdentifier\n"
            + "        FROM Conversation AS C\n"
            + "        JOIN User AS U ON U.uid = C.targetUserUid\n"
            + "        LEFT JOIN Message AS M ON M.messageId = (SELECT messageId FROM Message WHERE inConversationUid = C.uid ORDER BY dateTime DESC LIMIT 1)\n"
            + "        LEFT JOIN User AS S ON S.uid = M.senderUserUid\n"
            + "        WHERE NOT C.isGroup AND (U.id LIKE ('%' || ? || '%') OR U.firstName LIKE ('%' || ? || '%') OR U.lastName LIKE ('%' || ? || '%'))\n"
            + "        ORDER BY M.dateTime DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    for (int _argIndex = 1; _argIndex <= 3; _argIndex++) {
      if (keyword == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, keyword);
      }
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"Conversation", "User", "Message"}, false, new Callable<List<ConversationDetails>>() {
      @Override
      public List<ConversationDetails> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
          final int _cursorIndexOfTargetServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "targetServerName");
          final int _cursorIndexOfTargetFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "targetFirstName");
          final int _cursorIndexOfTargetLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLastName");
          final int _cursorIndexOfTargetExternalIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "targetExternalIdentifier");
          final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
          final List<ConversationDetails> _result = new ArrayList<ConversationDetails>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Conversation _tmpConversation = ConversationRows.readConversation(_cursor, __dateConverter);
            final User _tmpUser = new User(_cursor.getLong(_cursorIndexOfTargetUserUid),
                _cursor.getString(_cursorIndexOfTargetId),
                _cursor.getString(_cursorIndexOfTargetServerName),
                _cursor.getString(_cursorIndexOfTargetFirstName),
                _cursor.getString(_cursorIndexOfTargetLastName),
                _cursor.getString(_cursorIndexOfTargetExternalIdentifier));
            final MessageDetails _tmpDisplayMessage = ConversationRows.readDisplayMessage(_cursor, __dateConverter);
            _result.add(new ConversationDetails(_tmpConversation, null, _tmpUser, _tmpDisplayMessage,
                _cursor.getInt(_cursorIndexOfUnreadMessageCount)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private Object __querySingle(final RoomSQLiteQuery _statement,
      final Continuation<? super User> continuation) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<User>() {
      @Override
      public User call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final User _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_User(_cursor);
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

  private User __entityCursorConverter_User(Cursor cursor) {
    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfServerName = CursorUtil.getColumnIndexOrThrow(cursor, "serverName");
    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(cursor, "firstName");
    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(cursor, "lastName");
    final int _cursorIndexOfExternalIdentifier = CursorUtil.getColumnIndexOrThrow(cursor, "externalIdentifier");
    return new User(cursor.getLong(_cursorIndexOfUid),
        cursor.getString(_cursorIndexOfId),
        cursor.getString(_cursorIndexOfServerName),
        cursor.getString(_cursorIndexOfFirstName),
        cursor.getString(_cursorIndexOfLastName),
        cursor.getString(_cursorIndexOfExternalIdentifier));
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
