/*
 * Implements ParticipantDao over Room: each method hands a Callable to CoroutinesRoom.execute or
 * to the invalidation tracker's createLiveData, and that Callable does the database work. Writes
 * go through the entity adapters or the shared delete statements built once in the constructor.
 * Reads acquire a RoomSQLiteQuery, bind arguments in placeholder order, read a Cursor and map rows
 * by column index. The two ParticipantUser reads gather user uids into a LongSparseArray, fill it
 * with User rows through loadRelations, then pair each participant with its User.
 */
package unnamed;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.Participant;
import com.welsanor.messaging.v2.data.ParticipantUser;
import com.welsanor.messaging.v2.data.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for the Participant table. Every write runs between database.beginTransaction() and database.endTransaction() in a
 * finally, and database.setTransactionSuccessful() is reached only when the write returned without throwing.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ParticipantDaoImpl implements ParticipantDao {

  // The database that every adapter, shared statement and query here is bound to;
  // CoroutinesRoom.execute and the invalidation tracker both run against it.
  public final RoomDatabase database;

  public final EntityInsertionAdapter<Participant> insertionAdapter;

  public final EntityDeletionOrUpdateAdapter<Participant> deleteAdapter;

  public final EntityDeletionOrUpdateAdapter<Participant> updateAdapter;

  public final SharedSQLiteStatement deleteByGroupAndUserStatement;

  public final SharedSQLiteStatement deleteByGroupStatement;

  public final SharedSQLiteStatement deleteAllStatement;

  public ParticipantDaoImpl(RoomDatabase database) {
    this.database = database;
    // The uid goes through nullif(?, 0), so a Participant with uid 0 is written with a NULL uid
    // while a non-zero uid is written as given. INSERT OR IGNORE skips a row that breaks a
    // constraint instead of failing, and the insert then reports -1 as that row's id.
    this.insertionAdapter = new EntityInsertionAdapter<Participant>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `Participant` (`userUid`,`groupUid`,`isAdmin`,`uid`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Participant entity) {
        statement.bindLong(1, entity.getUserUid());
        statement.bindLong(2, entity.getGroupUid());
        // isAdmin is stored as an integer, 1 for true and 0 for false; the readers below treat any
        // non-zero value as true.
        final int tmp = entity.isAdmin() ? 1 : 0;
        statement.bindLong(3, tmp);
        statement.bindLong(4, entity.getUid());
      }
    };
    // Deletes match on uid alone; the other Participant fields play no part.
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Participant>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Participant` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Participant entity) {
        statement.bindLong(1, entity.getUid());
      }
    };
    // OR REPLACE means a constraint clash during the update removes the clashing row instead of
    // aborting the statement.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Participant>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `Participant` SET `userUid` = ?,`groupUid` = ?,`isAdmin` = ?,`uid` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Participant entity) {
        statement.bindLong(1, entity.getUserUid());
        statement.bindLong(2, entity.getGroupUid());
        final int tmp = entity.isAdmin() ? 1 : 0;
        statement.bindLong(3, tmp);
        statement.bindLong(4, entity.getUid());
        // uid is bound twice, at 4 as the new value and at 5 in the WHERE clause, so the matched
        // row keeps the uid it was found by.
        statement.bindLong(5, entity.getUid());
      }
    };
    // Shared statements are compiled once and handed out by acquire; each caller binds its own
    // arguments and must hand the statement back with release so the next caller can reuse it.
    this.deleteByGroupAndUserStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // The upper-case table name refers to the same table as Participant, since SQLite
        // identifiers ignore case.
        return "DELETE FROM PARTICIPANT WHERE groupUid = ? AND userUid = ?";
      }
    };
    this.deleteByGroupStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM Participant WHERE groupUid = ?";
      }
    };
    // Takes no arguments and clears every Participant row.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM Participant";
      }
    };
  }

  // EXISTS yields 1 for a match and 0 for none, which map to true and false; the null branches
  // cover only an empty or NULL result.
  @Override
  public Object existsParticipant(final long groupUid, final long userUid,
      Continuation<? super Boolean> continuation) {
    final String _sql = "SELECT EXISTS(SELECT * FROM Participant where groupUid = ? and userUid = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, userUid);
    // The signal lets cancelling the coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs this read without a transaction, unlike the write methods, which pass true.
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query is acquired outside call() but released here, after the cursor is closed,
          // whether reading succeeds or throws.
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns the row id from insertAndReturnId; a row skipped by INSERT OR IGNORE gives -1.
  @Override
  public Object insertParticipant(final Participant participant,
      Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        database.beginTransaction();
        try {
          final Long _result = insertionAdapter.insertAndReturnId(participant);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  // Ids come back in the order of the input list, one per participant, with -1 at the position of
  // any skipped row; all rows share one transaction, so a throw keeps none of them.
  @Override
  public Object insertParticipants(final List<Participant> participants,
      Continuation<? super List<Long>> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        database.beginTransaction();
        try {
          final List<Long> _result = insertionAdapter.insertAndReturnIdsList(participants);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  // The row count from handle is discarded, so an update that matches no uid still returns Unit
  // without error.
  @Override
  public Object updateParticipant(final Participant participant,
      Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          updateAdapter.handle(participant);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  // Returns how many rows were deleted: 1 when a row has the participant's uid, 0 when none does.
  @Override
  public Object deleteParticipant(final Participant participant,
      Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        database.beginTransaction();
        try {
          final int _total = deleteAdapter.handle(participant);
          database.setTransactionSuccessful();
          return _total;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  // Deletes every participant of the group and returns the number of rows removed, 0 when the
  // group has none.
  @Override
  public Object deleteByGroup(final long groupUid,
      Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The outer finally calls release on the shared statement whether the delete succeeds or throws.
        // The inner finally runs database.endTransaction() before it.
        final SupportSQLiteStatement _stmt = deleteByGroupStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, groupUid);
        try {
          database.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
          } finally {
            database.endTransaction();
          }
        } finally {
          deleteByGroupStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  // Removes one user from one group and returns the deleted row count, which is more than 1 if
  // several rows share both values.
  @Override
  public Object deleteByGroupAndUser(final long groupUid, final long userUid,
      Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteByGroupAndUserStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, groupUid);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, userUid);
        try {
          database.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
          } finally {
            database.endTransaction();
          }
        } finally {
          deleteByGroupAndUserStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  // Clears the table; the deleted row count is discarded and Unit returned.
  @Override
  public Object deleteAll(Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        try {
          database.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            database.endTransaction();
          }
        } finally {
          deleteAllStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  // Returns the first matching row, or null when there is none; any further matches are ignored.
  @Override
  public Object getParticipant(final long groupUid, final long userUid,
      Continuation<? super Participant> continuation) {
    final String _sql = "SELECT * FROM Participant WHERE groupUid = ? AND userUid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, userUid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Participant>() {
      @Override
      public Participant call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column indexes are looked up by name once, before any row is read; a missing column
          // throws here rather than reading a wrong position.
          final int _cursorIndexOfUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "userUid");
          final int _cursorIndexOfGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "groupUid");
          final int _cursorIndexOfIsAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "isAdmin");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final Participant _result;
          if (_cursor.moveToFirst()) {
            final long _tmpUserUid;
            _tmpUserUid = _cursor.getLong(_cursorIndexOfUserUid);
            final long _tmpGroupUid;
            _tmpGroupUid = _cursor.getLong(_cursorIndexOfGroupUid);
            final boolean _tmpIsAdmin;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAdmin);
            _tmpIsAdmin = _tmp != 0;
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            _result = new Participant(_tmpUserUid,_tmpGroupUid,_tmpIsAdmin,_tmpUid);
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

  // DISTINCT lists each group once even if the user has several rows in it; a user with no rows
  // gets an empty list, not null.
  @Override
  public Object getGroupUidsForUser(final long userUid,
      Continuation<? super List<Long>> continuation) {
    final String _sql = "SELECT DISTINCT groupUid FROM Participant where userUid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userUid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // getCount sizes the list up front; the isNull branch keeps a NULL groupUid as a null
          // element.
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Long _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getLong(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns every participant of the group paired with its User, in cursor order. Example: rows
  // with userUid 7, 7 and 9 give a map with keys 7 and 9, one User query with two placeholders,
  // and both rows for 7 share one User object; a participant without a User row gets null.
  @Override
  public Object getParticipantUsersByGroup(final long groupUid,
      Continuation<? super List<ParticipantUser>> continuation) {
    final String _sql = "SELECT * FROM Participant WHERE groupUid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupUid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The participant read and the user lookup in loadRelations both run between database.beginTransaction() and
    // database.endTransaction(). database.setTransactionSuccessful() is reached only when both finish.
    return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<List<ParticipantUser>>() {
      @Override
      public List<ParticipantUser> call() throws Exception {
        ParticipantDaoImpl.this.database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, true, null);
          try {
            final int _cursorIndexOfUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "userUid");
            final int _cursorIndexOfGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "groupUid");
            final int _cursorIndexOfIsAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "isAdmin");
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
            // First pass: records each userUid as a key with a null value; put on an existing key
            // overwrites, so duplicates collapse into one key.
            while (_cursor.moveToNext()) {
              final long _tmpKey;
              _tmpKey = _cursor.getLong(_cursorIndexOfUserUid);
              _collectionUser.put(_tmpKey, null);
            }
            // Rewinds to before the first row so the second loop's moveToNext starts again at row
            // 0; without it the second pass would see no rows.
            _cursor.moveToPosition(-1);
            loadRelations(_collectionUser);
            // Second pass: rebuilds each Participant from the same columns and looks up its User
            // by userUid in the map that loadRelations has now filled.
            final List<ParticipantUser> _result = new ArrayList<ParticipantUser>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final ParticipantUser _item;
              final Participant _tmpParticipant;
              final long _tmpUserUid;
              _tmpUserUid = _cursor.getLong(_cursorIndexOfUserUid);
              final long _tmpGroupUid;
              _tmpGroupUid = _cursor.getLong(_cursorIndexOfGroupUid);
              final boolean _tmpIsAdmin;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfIsAdmin);
              _tmpIsAdmin = _tmp != 0;
              final long _tmpUid;
              _tmpUid = _cursor.getLong(_cursorIndexOfUid);
              _tmpParticipant = new Participant(_tmpUserUid,_tmpGroupUid,_tmpIsAdmin,_tmpUid);
              final User _tmpUser;
              final long _tmpKey_1;
              _tmpKey_1 = _cursor.getLong(_cursorIndexOfUserUid);
              // get returns null for a user uid for which loadRelations found no User row.
              _tmpUser = (User) _collectionUser.get(_tmpKey_1);
              _item = new ParticipantUser(_tmpParticipant,_tmpUser);
              _result.add(_item);
            }
            ParticipantDaoImpl.this.database.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  // LiveData form of existsParticipant with the same 1/0 to true/false mapping, re-run by the
  // tracker instead of run once.
  @Override
  public LiveData<Boolean> observeExists(final long groupUid, final long userUid) {
    final String _sql = "SELECT EXISTS(SELECT * FROM Participant where groupUid = ? and userUid = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, userUid);
    // Any change to the Participant table invalidates the LiveData, which then runs call() again
    // on the same bound statement; false runs call() outside a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"Participant"}, false, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is bound once, outside call(). call() closes only the cursor, and release on the
      // statement is left to finalize.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // LiveData form of getParticipantUsersByGroup, built from the same two-pass read.
  @Override
  public LiveData<List<ParticipantUser>> observeParticipantUsersByGroup(final long groupUid) {
    final String _sql = "SELECT * FROM Participant WHERE groupUid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupUid);
    // Both User and Participant are watched, so a change to a user row also re-runs the query;
    // true wraps each run in a transaction.
    return ParticipantDaoImpl.this.database.getInvalidationTracker().createLiveData(new String[]{"User",
        "Participant"}, true, new Callable<List<ParticipantUser>>() {
      @Override
      public List<ParticipantUser> call() throws Exception {
        ParticipantDaoImpl.this.database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, true, null);
          try {
            final int _cursorIndexOfUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "userUid");
            final int _cursorIndexOfGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "groupUid");
            final int _cursorIndexOfIsAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "isAdmin");
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
            while (_cursor.moveToNext()) {
              final long _tmpKey;
              _tmpKey = _cursor.getLong(_cursorIndexOfUserUid);
              _collectionUser.put(_tmpKey, null);
            }
            _cursor.moveToPosition(-1);
            loadRelations(_collectionUser);
            final List<ParticipantUser> _result = new ArrayList<ParticipantUser>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final ParticipantUser _item;
              final Participant _tmpParticipant;
              final long _tmpUserUid;
              _tmpUserUid = _cursor.getLong(_cursorIndexOfUserUid);
              final long _tmpGroupUid;
              _tmpGroupUid = _cursor.getLong(_cursorIndexOfGroupUid);
              final boolean _tmpIsAdmin;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfIsAdmin);
              _tmpIsAdmin = _tmp != 0;
              final long _tmpUid;
              _tmpUid = _cursor.getLong(_cursorIndexOfUid);
              _tmpParticipant = new Participant(_tmpUserUid,_tmpGroupUid,_tmpIsAdmin,_tmpUid);
              final User _tmpUser;
              final long _tmpKey_1;
              _tmpKey_1 = _cursor.getLong(_cursorIndexOfUserUid);
              _tmpUser = (User) _collectionUser.get(_tmpKey_1);
              _item = new ParticipantUser(_tmpParticipant,_tmpUser);
              _result.add(_item);
            }
            ParticipantDaoImpl.this.database.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          database.endTransaction();
        }
      }

      // As in observeExists, the statement outlives every run of call(), so it is released here
      // and not in call().
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Fills map in place: for each key that has a User row, the null value is replaced by that User.
  // An empty map returns before any query, and keys with no matching row keep their null value.
  public final void loadRelations(LongSparseArray<User> map) {
    if (map.isEmpty()) {
      return;
    }
    // too many keys for one query: load them in batches
    if (map.size() > 999) {
      RelationUtil.recursiveFetchLongSparseArray(map, false, batch -> loadUserRelations(batch));
      return;
    }
    // Builds one IN list with a ? per key. Example: keys 7 and 9 give IN (?,?) with 7 bound at 1
    // and 9 at 2, in the map's ascending key order.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier` FROM `User` WHERE `uid` IN (");
    final int _inputSize = map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument per key, and nothing else is bound.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < map.size(); i++) {
      final long _item = map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "uid");
      // Without a uid column no row can be matched to a key, so every value stays null; the
      // finally still closes the cursor.
      if (_itemKeyIndex == -1) {
        return;
      }
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // The containsKey check ignores rows whose uid was not asked for, so only requested keys
        // get a value.
        if (map.containsKey(_tmpKey)) {
          final User _item_1;
          final long _tmpUid;
          // Values are read by position 0 to 5, which must stay in step with the column order in
          // the SELECT text; text columns that are NULL are kept as null.
          _tmpUid = _cursor.getLong(0);
          final String _tmpId;
          if (_cursor.isNull(1)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getString(1);
          }
          final String _tmpServerName;
          if (_cursor.isNull(2)) {
            _tmpServerName = null;
          } else {
            _tmpServerName = _cursor.getString(2);
          }
          final String _tmpFirstName;
          if (_cursor.isNull(3)) {
            _tmpFirstName = null;
          } else {
            _tmpFirstName = _cursor.getString(3);
          }
          final String _tmpLastName;
          if (_cursor.isNull(4)) {
            _tmpLastName = null;
          } else {
            _tmpLastName = _cursor.getString(4);
          }
          final String _tmpExternalIdentifier;
          if (_cursor.isNull(5)) {
            _tmpExternalIdentifier = null;
          } else {
            _tmpExternalIdentifier = _cursor.getString(5);
          }
          _item_1 = new User(_tmpUid,_tmpId,_tmpServerName,_tmpFirstName,_tmpLastName,_tmpExternalIdentifier);
          // Replaces the null placeholder for this key; a second row with the same uid would
          // overwrite the first.
          map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Gives the batch callback the shape it needs: loads one batch through loadRelations and returns
  // Unit.
  public final Unit loadUserRelations(LongSparseArray _map) {
    loadRelations(_map);
    return Unit.INSTANCE;
  }

  // This DAO needs no type converters, so the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
