/*
 * Stores and loads Conversation rows through a Room database, and builds ConversationDetails views
 * that pair a conversation with its newest message, its unread count, its group, its target user
 * and the rows tied to that message. Writes go through insert, update and delete adapters or
 * shared statements, and each write runs inside its own transaction on the coroutine executor. The
 * detail readers run one joined SQL query and walk its cursor once to collect the keys of related
 * Group, User, Message, Attachment, Location and SystemMessage rows. They then load those rows in
 * batches through the fetch helpers, and walk the cursor a second time to build the results.
 * LiveData readers repeat this work whenever any of the seven tables they watch changes, while
 * suspend readers run it once. All date binding and reading goes through the shared dateConverter
 * field, which turns Date values into nullable Long timestamps and back.
 */
package unnamed;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.Attachment;
import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.Location;
import com.welsanor.messaging.v2.data.Message;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.welsanor.messaging.v2.data.SystemMessage;
import com.welsanor.messaging.v2.data.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Implements the DAO contract over one RoomDatabase. The constructor creates the adapters and
 * shared statements once, and every method reuses them. Each method opens its own cursor,
 * statement or transaction, so no call depends on state left by an earlier call.
 */
public final class ConversationDaoImpl implements ConversationDao {

    /**
     * Database that every adapter, statement and query here runs against. Its beginTransaction and
     * endTransaction pair wraps each write, so an exception thrown mid-write rolls that write
     * back.
     */
    public final RoomDatabase database;
    /**
     * Insert adapter whose INSERT OR IGNORE silently skips a row that clashes with an existing key
     * or constraint. Both insertIgnore and insertConversations write through it.
     */
    public final EntityInsertionAdapter<Conversation> insertIgnoreAdapter;
    /**
     * Insert adapter using INSERT OR ABORT. A clash with an existing key aborts the statement and
     * surfaces as an exception instead of being skipped.
     */
    public final EntityInsertionAdapter<Conversation> insertAdapter;
    /**
     * Deletes the single Conversation row chosen by uid. None of the other fields of the passed
     * object play any part in the match.
     */
    public final EntityDeletionOrUpdateAdapter<Conversation> deleteAdapter;
    /**
     * Rewrites all eight columns of the Conversation row whose uid matches the passed object.
     */
    public final EntityDeletionOrUpdateAdapter<Conversation> updateAdapter;
    /**
     * Reusable UPDATE that changes only targetUserUid of one conversation. updateTargetUser binds
     * fresh arguments on each call.
     */
    public final SharedSQLiteStatement updateTargetUserStatement;
    /**
     * Reusable DELETE with no WHERE clause, which clears the whole Conversation table.
     */
    public final SharedSQLiteStatement deleteAllStatement;
    /**
     * Reusable DELETE that removes every conversation whose targetUserUid equals its single bound
     * argument, however many rows match.
     */
    public final SharedSQLiteStatement deleteByUserStatement;
    /**
     * Reusable DELETE that removes every conversation whose targetGroupUid equals its single bound
     * argument, however many rows match.
     */
    public final SharedSQLiteStatement deleteByGroupStatement;

    /**
     * Converts deletionDateTime, archiveDateTime and message dateTime between Date and nullable
     * Long timestamps, both when binding and when reading. When the conversion yields a null Long,
     * the bind code below writes SQL NULL.
     */
    public final DateConverter dateConverter = new DateConverter();

    /**
     * Only supplies SQL text and bind logic to each adapter and statement; no query runs here. A
     * shared statement is prepared when it is first acquired, so building the DAO stays cheap.
     */
    public ConversationDaoImpl(RoomDatabase database) {
        this.database = database;
        // The anonymous adapters read dateConverter when they bind. That is fine, because field
        // initialisers run before this constructor body and the converter already exists.
        this.insertIgnoreAdapter = new EntityInsertionAdapter<Conversation>(database) {

            @Override
            public String createQuery() {
                // The column order here fixes the bind indexes 1 to 8 used below. nullif(?, 0)
                // writes NULL instead of a uid of 0. For an integer primary key, SQLite then
                // assigns the next rowid, so a new Conversation built with uid 0 gets a fresh key
                // instead of claiming key 0.
                return "INSERT OR IGNORE INTO `Conversation` (`uid`,`targetGroupUid`,`targetUserUid`,`isGroup`,`isDeletedByUser`,`deletionDateTime`,`isArchivedByUser`,`archiveDateTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                // Index 1 takes the raw uid, and the SQL maps 0 to NULL. For example, uid 0
                // inserts as a fresh row, while uid 42 inserts with key 42, or is skipped if row
                // 42 already exists.
                stmt.bindLong(1, value.getUid());
                stmt.bindLong(2, value.getTargetGroupUid());
                stmt.bindLong(3, value.getTargetUserUid());
                // Booleans are stored as 1 or 0 because SQLite has no boolean type. The readers
                // below turn any non-zero value back into true.
                final int _tmp = value.isGroup() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                final int _tmp_1 = value.isDeletedByUser() ? 1 : 0;
                stmt.bindLong(5, _tmp_1);
                // A missing deletion date converts to a null Long and is bound as NULL at index 6.
                // Otherwise the millisecond value is bound as a long.
                final Long _tmp_2 = dateConverter.toTimestamp(value.getDeletionDateTime());
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, _tmp_2);
                }
                // The archive flag goes to index 7 with the same 1/0 encoding as isGroup and
                // isDeletedByUser.
                final int _tmp_3 = value.isArchivedByUser() ? 1 : 0;
                stmt.bindLong(7, _tmp_3);
                // The archive date follows the same null-or-long rule as the deletion date, at
                // index 8, so a conversation that was never archived stores NULL.
                final Long _tmp_4 = dateConverter.toTimestamp(value.getArchiveDateTime());
                if (_tmp_4 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, _tmp_4);
                }
            }
        };
        this.insertAdapter = new EntityInsertionAdapter<Conversation>(database) {

            @Override
            public String createQuery() {
                // Uses the same column list and the same nullif handling of uid as the ignore
                // adapter; only the conflict clause differs. A duplicate key therefore throws
                // here, where the ignore adapter would skip the row.
                return "INSERT OR ABORT INTO `Conversation` (`uid`,`targetGroupUid`,`targetUserUid`,`isGroup`,`isDeletedByUser`,`deletionDateTime`,`isArchivedByUser`,`archiveDateTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                // The bind layout must stay identical to insertIgnoreAdapter's, because both
                // statements list the same eight columns in the same order. A change to one bind
                // method needs the same change in the other.
                stmt.bindLong(1, value.getUid());
                stmt.bindLong(2, value.getTargetGroupUid());
                stmt.bindLong(3, value.getTargetUserUid());
                final int _tmp = value.isGroup() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                final int _tmp_1 = value.isDeletedByUser() ? 1 : 0;
                stmt.bindLong(5, _tmp_1);
                // The deletion date is bound as NULL or as a long, exactly as in the ignore
                // adapter.
                final Long _tmp_2 = dateConverter.toTimestamp(value.getDeletionDateTime());
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, _tmp_2);
                }
                final int _tmp_3 = value.isArchivedByUser() ? 1 : 0;
                stmt.bindLong(7, _tmp_3);
                // The archive date follows the same NULL-or-long rule at index 8.
                final Long _tmp_4 = dateConverter.toTimestamp(value.getArchiveDateTime());
                if (_tmp_4 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, _tmp_4);
                }
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Conversation>(database) {

            @Override
            public String createQuery() {
                // Matches on uid alone. Deleting an object whose uid has no row changes nothing,
                // and handle reports 0.
                return "DELETE FROM `Conversation` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                // Only uid is bound, so stale values in the object's other fields do not stop the
                // delete.
                stmt.bindLong(1, value.getUid());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Conversation>(database) {

            @Override
            public String createQuery() {
                // Nine placeholders: 1 to 8 set every column and 9 picks the row. OR ABORT makes a
                // constraint clash fail the statement and throw, rather than silently replace
                // another row.
                return "UPDATE OR ABORT `Conversation` SET `uid` = ?,`targetGroupUid` = ?,`targetUserUid` = ?,`isGroup` = ?,`isDeletedByUser` = ?,`deletionDateTime` = ?,`isArchivedByUser` = ?,`archiveDateTime` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                // SET positions 1 to 8 mirror the insert bind layout, so each field lands in the
                // same column it was inserted into.
                stmt.bindLong(1, value.getUid());
                stmt.bindLong(2, value.getTargetGroupUid());
                stmt.bindLong(3, value.getTargetUserUid());
                final int _tmp = value.isGroup() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                final int _tmp_1 = value.isDeletedByUser() ? 1 : 0;
                stmt.bindLong(5, _tmp_1);
                // A null deletion date is written as NULL, so an update can also erase a date that
                // was stored earlier.
                final Long _tmp_2 = dateConverter.toTimestamp(value.getDeletionDateTime());
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, _tmp_2);
                }
                final int _tmp_3 = value.isArchivedByUser() ? 1 : 0;
                stmt.bindLong(7, _tmp_3);
                // The archive date follows the same NULL rule: passing an object with no archive
                // date clears any stored value.
                final Long _tmp_4 = dateConverter.toTimestamp(value.getArchiveDateTime());
                if (_tmp_4 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, _tmp_4);
                }
                // The WHERE argument reuses the object's uid, so the row is found by the key it
                // already has and uid is rewritten to that same value. An object whose uid has no
                // row updates nothing.
                stmt.bindLong(9, value.getUid());
            }
        };
        this.updateTargetUserStatement = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery() {
                // Argument 1 is the new targetUserUid and argument 2 is the conversation uid.
                // updateTargetUser binds them in that order.
                final String _query = "UPDATE Conversation SET targetUserUid = ? WHERE uid = ?";
                return _query;
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery() {
                // Without a WHERE clause, this single statement removes every conversation row.
                final String _query = "DELETE FROM Conversation";
                return _query;
            }
        };
        this.deleteByUserStatement = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery() {
                // Removes all conversations aimed at one user, not just the first match.
                final String _query = "DELETE FROM Conversation where targetUserUid = ?";
                return _query;
            }
        };
        this.deleteByGroupStatement = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery() {
                // Removes all conversations bound to one group uid in a single statement.
                final String _query = "DELETE FROM Conversation where targetGroupUid = ?";
                return _query;
            }
        };
    }

    /**
     * Inserts one conversation, or skips it on conflict, and resolves to the row id. When the row
     * is skipped, insertAndReturnId reports -1, so a caller can tell an existing row from a fresh
     * insert.
     */
    @Override
    public Object insertIgnore(final Conversation conversation, Continuation<? super Long> $completion) {
        // true runs the callable on the database's transaction dispatcher, which suits the
        // explicit transaction opened inside it.
        return CoroutinesRoom.execute(database, true, new Callable<Long>() {

            @Override
            public Long call() throws Exception {
                // Begin, mark successful, end in finally. If the insert throws,
                // setTransactionSuccessful is skipped and endTransaction rolls the insert back
                // before the exception reaches the caller.
                database.beginTransaction();
                try {
                    // Returns the inserted row id, for example 17 after a fresh insert. It returns
                    // -1 when OR IGNORE dropped the row because of a clash.
                    long _result = insertIgnoreAdapter.insertAndReturnId(conversation);
                    database.setTransactionSuccessful();
                    return _result;
                } finally {
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Deletes the row carrying the conversation's uid and resolves to the number of rows removed,
     * which is 0 when no row has that uid.
     */
    @Override
    public Object delete(final Conversation conversation, Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                // _total adds up the handle results. With one entity it equals that single count,
                // for example 1 when the row existed.
                int _total = 0;
                database.beginTransaction();
                try {
                    int _tmp = deleteAdapter.handle(conversation);
                    _total +=_tmp;
                    // This line is reached only when handle returned normally, so a delete that
                    // throws is rolled back by endTransaction in the finally block.
                    database.setTransactionSuccessful();
                    return _total;
                } finally {
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Overwrites the stored row matching the conversation's uid with every field of the object,
     * and resolves to the number of rows changed. A result of 0 means no row had that uid, and
     * nothing was inserted in its place.
     */
    @Override
    public Object update(final Conversation conversation, Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                int _total = 0;
                database.beginTransaction();
                try {
                    // handle binds the object into updateAdapter's statement, runs it, and returns
                    // SQLite's count of changed rows.
                    int _tmp = updateAdapter.handle(conversation);
                    _total +=_tmp;
                    database.setTransactionSuccessful();
                    return _total;
                } finally {
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Points an existing conversation at a different user by setting only its targetUserUid. The
     * other columns keep their stored values, and a conversation uid with no row changes nothing.
     */
    @Override
    public Object updateTargetUser(final long userUid, final long conversationUid,
            Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {

            @Override
            public Unit call() throws Exception {
                // acquire hands out the shared prepared statement. It must be paired with the
                // release in the outer finally, even when binding or execution fails.
                final SupportSQLiteStatement _stmt = updateTargetUserStatement.acquire();
                int _argIndex = 1;
                // The binding order matches the SQL: index 1 is the new user uid and index 2 is
                // the conversation uid. Swapping them would touch the wrong row: asking to point
                // conversation 5 at user 9 would instead update conversation 9.
                _stmt.bindLong(_argIndex, userUid);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, conversationUid);
                try {
                    // The transaction sits inside the acquire/release pair, so it has ended before
                    // the statement is handed back.
                    database.beginTransaction();
                    try {
                        // The changed-row count is discarded, and the method resolves to Unit
                        // whether 0 or 1 rows changed.
                        _stmt.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    // Returning the statement lets the next caller reuse the already prepared SQL
                    // instead of preparing a fresh copy.
                    updateTargetUserStatement.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Clears the whole Conversation table inside one transaction. Message and the other related
     * tables are not touched by this call.
     */
    @Override
    public Object deleteAll(Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {

            @Override
            public Unit call() throws Exception {
                // Uses the same acquire/release pairing as updateTargetUser, with no arguments to
                // bind.
                final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
                try {
                    database.beginTransaction();
                    try {
                        // If the delete throws, the transaction is never marked successful, and
                        // endTransaction rolls it back so every row stays in place.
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
        }, $completion);
    }

    /**
     * Inserts a batch of conversations through the ignore adapter inside one transaction. Rows
     * that clash with existing ones are skipped one by one, while a thrown error rolls back the
     * whole batch. An empty list commits an empty transaction.
     */
    @Override
    public Object insertConversations(final List<Conversation> list,
            Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {

            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    // insert(list) runs the prepared INSERT OR IGNORE once per element. For
                    // example, a list of 3 in which one uid already exists stores 2 new rows and
                    // leaves the existing row as it was.
                    insertIgnoreAdapter.insert(list);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Resolves to the number of Conversation rows, read from the single row that count(*)
     * produces.
     */
    @Override
    public Object countConversations(Continuation<? super Integer> $completion) {
        // count(*) without GROUP BY always yields exactly one row, so an empty table gives 0
        // rather than an empty cursor.
        final String _sql = "select count(*) from Conversation";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false skips the transaction dispatcher, since a single read needs no transaction. The
        // cancellation signal lets a cancelled coroutine interrupt the query.
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final Integer _result;
                    // These branches map a missing row or a NULL cell to a null Integer. With
                    // count(*), the branch that reads a number is the one taken.
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getInt(0);
                        }
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor and the statement are both freed in finally, so neither leaks
                    // when reading throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Returns LiveData that lists every conversation with its newest message and that message's
     * reply target, attachment, location, system message and sender, plus the conversation's
     * group, target user and unread count. Conversations with the newest activity come first. The
     * list is rebuilt inside a transaction each time a watched table changes.
     */
    @Override
    public LiveData<List<ConversationDetails>> observeAllDetails() {
        // The first subquery groups Message by conversation and takes MAX(dateTime). SQLite fills
        // the other bare columns from the row holding that maximum, so displayMessage is each
        // conversation's newest message. The second subquery counts unread messages per
        // conversation. Both are LEFT JOINs, so a conversation with no messages still appears,
        // with NULL message columns and a NULL count.
        final String _sql = "\n"
                + "        SELECT * FROM Conversation AS C\n"
                + "    \tLEFT JOIN\n"
                + "        \t(SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead,\n"
                + "            \tM.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms\n"
                + "            \tFROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime)\n"
                + "        \tAS displayMessage\n"
                + "    \tON displayMessage.inConversationUid = C.uid\t \n"
                + "       \tLEFT JOIN\n"
                + "       \t    (SELECT inConversationUid as unreadCountConversationUid,count(*)as unreadMessageCount FROM Message WHERE NOT isRead GROUP BY inConversationUid)\n"
                + "    \tON C.uid = unreadCountConversationUid\n"
                + "    \tOrder by displayMessage.dateTime DESC\n"
                + "            ";
        // No arguments are bound. Ordering by displayMessage.dateTime DESC puts the conversation
        // with the newest message first. SQLite sorts NULL below every value, so conversations
        // without any message come last.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The invalidation tracker re-runs the callable whenever Group, User, Message, Attachment,
        // Location, SystemMessage or Conversation changes, which covers every table read by the
        // query and the fetch helpers. The true flag runs each evaluation in a transaction.
        return database.getInvalidationTracker().createLiveData(new String[] {"Group","User","Message","Attachment","Location","SystemMessage","Conversation"}, true, new Callable<List<ConversationDetails>>() {

            @Override
            public List<ConversationDetails> call() throws Exception {
                // One transaction spans the main query and all seven fetch calls, so the related
                // rows reflect the same database state as the joined rows.
                database.beginTransaction();
                try {
                    // The true argument allows DBUtil to copy the result when needed, since the
                    // rows are walked twice below.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        // Column positions are looked up by name once. getColumnIndexOrThrow fails
                        // loudly if the query stops producing a column this mapping expects.
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        // Message columns come from the displayMessage subquery. None of their
                        // names clash with a Conversation column, so each name resolves to a
                        // single position.
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        // unreadMessageCount comes from the second LEFT JOIN, and is NULL for
                        // conversations that have no unread messages.
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        // Each relation map starts empty. The first cursor pass adds keys with
                        // null values, a fetch helper then replaces the values it can find, and
                        // the second pass looks the objects up by key.
                        final LongSparseArray<Group> _collectionInGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionTargetUser = new LongSparseArray<User>();
                        // Despite its name, this map is keyed by replyMessageId. After
                        // fetchMessages it holds the messages that the newest messages reply to.
                        final ArrayMap<String, Message> _collectionMessageMaxDateTimeBelongsToGroup = new ArrayMap<String, Message>();
                        // Attachments, locations and system messages are all keyed by the newest
                        // message's own messageId, so these three maps receive the same keys.
                        final ArrayMap<String, Attachment> _collectionAttachments = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessages = new ArrayMap<String, SystemMessage>();
                        // Keyed by the newest message's senderUserUid. It is kept apart from the
                        // target-user map even though both hold User rows.
                        final LongSparseArray<User> _collectionOwnerOfMessageMaxDateTimeBelongsToGroup = new LongSparseArray<User>();
                        // The first pass only gathers keys and builds no results, so each related
                        // table can be read with one batched query instead of one query per row.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            // A NULL column yields no key. No placeholder is added, and the
                            // related object later resolves to null.
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                // A duplicate key only overwrites null with null, so three
                                // conversations in group 7 add a single key and cause a single
                                // lookup.
                                _collectionInGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                // Target users are collected the same way: two conversations with
                                // the same user share one key.
                                _collectionTargetUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                // Only newest messages that reply to another message add a key
                                // here; all others leave the reply map untouched.
                                _collectionMessageMaxDateTimeBelongsToGroup.put(_tmpKey_2, null);
                            }
                            final String _tmpKey_3;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_3 = null;
                            } else {
                                _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_3 != null) {
                                // messageId is read once for each of the three maps, and each
                                // non-null id is registered in all three.
                                _collectionAttachments.put(_tmpKey_3, null);
                            }
                            final String _tmpKey_4;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_4 = null;
                            } else {
                                _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_4 != null) {
                                // Same message id, now registered for the Location lookup.
                                _collectionLocations.put(_tmpKey_4, null);
                            }
                            final String _tmpKey_5;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_5 = null;
                            } else {
                                _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_5 != null) {
                                // Same message id again, registered for the SystemMessage lookup.
                                _collectionSystemMessages.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                // Sender uids feed the second User map. A NULL senderUserUid, as
                                // in a conversation with no messages, adds nothing.
                                _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.put(_tmpKey_6, null);
                            }
                        }
                        // Rewinds to before the first row, so the second loop's moveToNext starts
                        // again at row 0. Without the rewind, the second pass would see no rows.
                        _cursor.moveToPosition(-1);
                        // Each helper fills only its own map in place, and none reads another
                        // helper's map, so their order does not affect the results.
                        fetchGroups(_collectionInGroup);
                        fetchUsers(_collectionTargetUser);
                        // Loads the replied-to messages by id. A reply id with no stored message
                        // stays mapped to null.
                        fetchMessages(_collectionMessageMaxDateTimeBelongsToGroup);
                        fetchAttachments(_collectionAttachments);
                        fetchLocations(_collectionLocations);
                        fetchSystemMessages(_collectionSystemMessages);
                        // Senders are fetched in a separate query from target users, so a user who
                        // is both is read twice, once into each map.
                        fetchUsers(_collectionOwnerOfMessageMaxDateTimeBelongsToGroup);
                        // The capacity is the cursor's row count, since exactly one
                        // ConversationDetails is added per joined row.
                        final List<ConversationDetails> _result = new ArrayList<ConversationDetails>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final ConversationDetails _item;
                            final int _tmpUnreadMessageCount;
                            // getInt reads the NULL count of a conversation with no unread
                            // messages as 0, so such rows report 0 unread.
                            _tmpUnreadMessageCount = _cursor.getInt(_cursorIndexOfUnreadMessageCount);
                            final Conversation _tmpConversation;
                            // The Conversation is left null only when all eight of its columns are
                            // NULL, the shape an unmatched outer join would give. Any single
                            // non-NULL column is enough to build it.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                // Any non-zero stored flag reads as true, mirroring the 1/0
                                // encoding used when binding.
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmp_2;
                                // A NULL date stays a null Long before conversion, matching how
                                // the adapters write a missing date.
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmp_2 = null;
                                } else {
                                    _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime;
                                _tmpDeletionDateTime = dateConverter.toDate(_tmp_2);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_3 != 0;
                                final Long _tmp_4;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmp_4 = null;
                                } else {
                                    _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime;
                                _tmpArchiveDateTime = dateConverter.toDate(_tmp_4);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
                            }  else  {
                                _tmpConversation = null;
                            }
                            final MessageDetails _tmpDisplayMessage;
                            // There is no newest message when all ten displayMessage columns are
                            // NULL, which the LEFT JOIN produces for a conversation with no
                            // messages. The details then carry a null display message.
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final String _tmpMessageId;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpMessageId = null;
                                } else {
                                    _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                final Long _tmp_5;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmp_5 = null;
                                } else {
                                    _tmp_5 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                final Date _tmpDateTime;
                                _tmpDateTime = dateConverter.toDate(_tmp_5);
                                final long _tmpInConversationUid;
                                // Through the join condition, inConversationUid equals the uid of
                                // the conversation on the same row.
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                if (_cursor.isNull(_cursorIndexOfBody)) {
                                    _tmpBody = null;
                                } else {
                                    _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                }
                                final boolean _tmpIsRead;
                                final int _tmp_6;
                                _tmp_6 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_6 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_7;
                                _tmp_7 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_7 != 0;
                                final String _tmpReplyMessageId;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpReplyMessageId = null;
                                } else {
                                    _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                final int _tmpState;
                                // state is read as a plain int and passed to Message unchanged.
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_8;
                                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_8 != 0;
                                final Message _tmpMessage;
                                // The constructor's argument order differs from the column order:
                                // id, conversation uid, date, body, state, reply id, incoming,
                                // read, sender, sms flag.
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpReplyMessageIdMessage;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                if (_tmpKey_7 != null) {
                                    // The lookup yields null when fetchMessages found no row for
                                    // the reply id, because the key still maps to its null
                                    // placeholder.
                                    _tmpReplyMessageIdMessage = _collectionMessageMaxDateTimeBelongsToGroup.get(_tmpKey_7);
                                } else {
                                    _tmpReplyMessageIdMessage = null;
                                }
                                final Attachment _tmpAttachmentsAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_8 != null) {
                                    // The attachment is matched by the newest message's own id.
                                    // When several attachments share that id, the map holds only
                                    // the one fetchAttachments wrote last.
                                    _tmpAttachmentsAttachment = _collectionAttachments.get(_tmpKey_8);
                                } else {
                                    _tmpAttachmentsAttachment = null;
                                }
                                final Location _tmpLocationsLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_9 != null) {
                                    // The location lookup also uses the message id, so a message
                                    // without a Location row gets null.
                                    _tmpLocationsLocation = _collectionLocations.get(_tmpKey_9);
                                } else {
                                    _tmpLocationsLocation = null;
                                }
                                final SystemMessage _tmpSystemMessagesSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_10 != null) {
                                    // The system message is looked up by the same id and follows
                                    // the same null rule.
                                    _tmpSystemMessagesSystemMessage = _collectionSystemMessages.get(_tmpKey_10);
                                } else {
                                    _tmpSystemMessagesSystemMessage = null;
                                }
                                final User _tmpSenderUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    // The sender comes from the second User map, which the second
                                    // fetchUsers call filled.
                                    _tmpSenderUser = _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.get(_tmpKey_11);
                                } else {
                                    _tmpSenderUser = null;
                                }
                                _tmpDisplayMessage = new MessageDetails(_tmpMessage,_tmpReplyMessageIdMessage,_tmpAttachmentsAttachment,_tmpLocationsLocation,_tmpSystemMessagesSystemMessage,_tmpSenderUser);
                            }  else  {
                                _tmpDisplayMessage = null;
                            }
                            final Group _tmpGroup;
                            final Long _tmpKey_12;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey_12 = null;
                            } else {
                                _tmpKey_12 = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey_12 != null) {
                                // The group comes from targetGroupUid. A uid with no Group row
                                // leaves the value null.
                                _tmpGroup = _collectionInGroup.get(_tmpKey_12);
                            } else {
                                _tmpGroup = null;
                            }
                            final User _tmpTargetUser;
                            final Long _tmpKey_13;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_13 = null;
                            } else {
                                _tmpKey_13 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_13 != null) {
                                // The target user comes from targetUserUid, looked up in the first
                                // User map.
                                _tmpTargetUser = _collectionTargetUser.get(_tmpKey_13);
                            } else {
                                _tmpTargetUser = null;
                            }
                            // The third constructor argument is passed as null, and the target
                            // user is attached afterwards through setUser.
                            _item = new ConversationDetails(_tmpConversation,_tmpGroup,null,_tmpDisplayMessage,_tmpUnreadMessageCount);
                            _item.setUser(_tmpTargetUser);
                            _result.add(_item);
                        }
                        // Marks the transaction successful so endTransaction commits rather than
                        // rolls back, even though only reads took place.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        // Only the cursor is closed here. The statement stays held because the
                        // LiveData may run this callable again, and finalize releases it.
                        _cursor.close();
                    }
                } finally {
                    database.endTransaction();
                }
            }

            // Releases the bound query statement when the callable is finalized. The same
            // statement serves every re-run, so it cannot be released after each call.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Object loadAllDetails(Continuation<? super List<ConversationDetails>> $completion) {
        final String _sql = "\n"
                + "        SELECT * FROM Conversation AS C\n"
                + "    \tLEFT JOIN\n"
                + "        \t(SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead,\n"
                + "            \tM.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms\n"
                + "            \tFROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime)\n"
                + "        \tAS displayMessage\n"
                + "    \tON displayMessage.inConversationUid = C.uid\t \n"
                + "       \tLEFT JOIN\n"
                + "       \t    (SELECT inConversationUid as unreadCountConversationUid,count(*)as unreadMessageCount FROM Message WHERE NOT isRead GROUP BY inConversationUid)\n"
                + "    \tON C.uid = unreadCountConversationUid\n"
                + "    \tOrder by displayMessage.dateTime DESC\n"
                + "            ";
        // The statement has no arguments. The cancellation signal is created before execution so
        // that cancelling the coroutine can reach the running query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // true runs the callable on the transaction dispatcher, because it opens its own
        // transaction below.
        return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<List<ConversationDetails>>() {

            @Override
            public List<ConversationDetails> call() throws Exception {
                // The transaction keeps the joined rows and the follow-up fetches consistent with
                // each other, even if a write lands between the queries.
                database.beginTransaction();
                try {
                    // The cursor may be copied, because both loops below walk it from the start.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        // Column positions are resolved by name once per call; each name is
                        // produced by exactly one part of the join.
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        // NULL for conversations with no unread messages, because of the LEFT
                        // JOIN.
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        // Fresh maps are built on each call, so no related data carries over
                        // between invocations.
                        final LongSparseArray<Group> _collectionInGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionTargetUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessageMaxDateTimeBelongsToGroup = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachments = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessages = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionOwnerOfMessageMaxDateTimeBelongsToGroup = new LongSparseArray<User>();
                        // Key collection pass. Duplicate keys collapse: five conversations whose
                        // newest messages share sender 3 add a single key 3.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                // A non-null group uid becomes a placeholder key with a null
                                // value.
                                _collectionInGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                // A non-null target user uid becomes a placeholder in the first
                                // User map.
                                _collectionTargetUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                // Adds a key only when the newest message replies to another
                                // message.
                                _collectionMessageMaxDateTimeBelongsToGroup.put(_tmpKey_2, null);
                            }
                            final String _tmpKey_3;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_3 = null;
                            } else {
                                _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_3 != null) {
                                // The newest message's id is registered for the attachment lookup.
                                _collectionAttachments.put(_tmpKey_3, null);
                            }
                            final String _tmpKey_4;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_4 = null;
                            } else {
                                _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_4 != null) {
                                // The same id is registered for the location lookup.
                                _collectionLocations.put(_tmpKey_4, null);
                            }
                            final String _tmpKey_5;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_5 = null;
                            } else {
                                _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_5 != null) {
                                // The same id is registered for the system message lookup.
                                _collectionSystemMessages.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                // The sender uid is registered in the second User map.
                                _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.put(_tmpKey_6, null);
                            }
                        }
                        // Rewinds so the building loop starts at row 0 again.
                        _cursor.moveToPosition(-1);
                        // Runs one batched query per map; a map that received no keys returns
                        // without querying.
                        fetchGroups(_collectionInGroup);
                        fetchUsers(_collectionTargetUser);
                        fetchMessages(_collectionMessageMaxDateTimeBelongsToGroup);
                        fetchAttachments(_collectionAttachments);
                        fetchLocations(_collectionLocations);
                        fetchSystemMessages(_collectionSystemMessages);
                        // The second User query fills the senders separately from the target
                        // users.
                        fetchUsers(_collectionOwnerOfMessageMaxDateTimeBelongsToGroup);
                        // One result per row, so the capacity is the row count.
                        final List<ConversationDetails> _result = new ArrayList<ConversationDetails>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final ConversationDetails _item;
                            final int _tmpUnreadMessageCount;
                            // A NULL count reads as 0 through getInt.
                            _tmpUnreadMessageCount = _cursor.getInt(_cursorIndexOfUnreadMessageCount);
                            final Conversation _tmpConversation;
                            // Built unless every Conversation column is NULL.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                // A non-zero flag means true.
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmp_2;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmp_2 = null;
                                } else {
                                    _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime;
                                _tmpDeletionDateTime = dateConverter.toDate(_tmp_2);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_3 != 0;
                                final Long _tmp_4;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmp_4 = null;
                                } else {
                                    _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime;
                                _tmpArchiveDateTime = dateConverter.toDate(_tmp_4);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
                            }  else  {
                                _tmpConversation = null;
                            }
                            final MessageDetails _tmpDisplayMessage;
                            // Null display message when the LEFT JOIN found no messages for this
                            // conversation.
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final String _tmpMessageId;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpMessageId = null;
                                } else {
                                    _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                final Long _tmp_5;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmp_5 = null;
                                } else {
                                    _tmp_5 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                final Date _tmpDateTime;
                                _tmpDateTime = dateConverter.toDate(_tmp_5);
                                final long _tmpInConversationUid;
                                // Matches this row's conversation uid through the join.
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                if (_cursor.isNull(_cursorIndexOfBody)) {
                                    _tmpBody = null;
                                } else {
                                    _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                }
                                final boolean _tmpIsRead;
                                final int _tmp_6;
                                _tmp_6 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_6 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_7;
                                _tmp_7 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_7 != 0;
                                final String _tmpReplyMessageId;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpReplyMessageId = null;
                                } else {
                                    _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_8;
                                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_8 != 0;
                                final Message _tmpMessage;
                                // Message is built from the displayMessage columns in constructor
                                // order, not column order.
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpReplyMessageIdMessage;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                if (_tmpKey_7 != null) {
                                    // The replied-to message, or null when the reply id has no
                                    // stored message.
                                    _tmpReplyMessageIdMessage = _collectionMessageMaxDateTimeBelongsToGroup.get(_tmpKey_7);
                                } else {
                                    _tmpReplyMessageIdMessage = null;
                                }
                                final Attachment _tmpAttachmentsAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_8 != null) {
                                    // The attachment keyed by this message's id, or null.
                                    _tmpAttachmentsAttachment = _collectionAttachments.get(_tmpKey_8);
                                } else {
                                    _tmpAttachmentsAttachment = null;
                                }
                                final Location _tmpLocationsLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_9 != null) {
                                    // The location keyed by this message's id, or null.
                                    _tmpLocationsLocation = _collectionLocations.get(_tmpKey_9);
                                } else {
                                    _tmpLocationsLocation = null;
                                }
                                final SystemMessage _tmpSystemMessagesSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_10 != null) {
                                    // The system message keyed by this message's id, or null.
                                    _tmpSystemMessagesSystemMessage = _collectionSystemMessages.get(_tmpKey_10);
                                } else {
                                    _tmpSystemMessagesSystemMessage = null;
                                }
                                final User _tmpSenderUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    // The sender from the second User map, or null when no User
                                    // row matched.
                                    _tmpSenderUser = _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.get(_tmpKey_11);
                                } else {
                                    _tmpSenderUser = null;
                                }
                                _tmpDisplayMessage = new MessageDetails(_tmpMessage,_tmpReplyMessageIdMessage,_tmpAttachmentsAttachment,_tmpLocationsLocation,_tmpSystemMessagesSystemMessage,_tmpSenderUser);
                            }  else  {
                                _tmpDisplayMessage = null;
                            }
                            final Group _tmpGroup;
                            final Long _tmpKey_12;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey_12 = null;
                            } else {
                                _tmpKey_12 = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey_12 != null) {
                                // The group by targetGroupUid, or null when no Group row matched.
                                _tmpGroup = _collectionInGroup.get(_tmpKey_12);
                            } else {
                                _tmpGroup = null;
                            }
                            final User _tmpTargetUser;
                            final Long _tmpKey_13;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_13 = null;
                            } else {
                                _tmpKey_13 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_13 != null) {
                                // The target user by targetUserUid, or null when no User row
                                // matched.
                                _tmpTargetUser = _collectionTargetUser.get(_tmpKey_13);
                            } else {
                                _tmpTargetUser = null;
                            }
                            // The third argument is null; the target user is attached through
                            // setUser on the next line.
                            _item = new ConversationDetails(_tmpConversation,_tmpGroup,null,_tmpDisplayMessage,_tmpUnreadMessageCount);
                            _item.setUser(_tmpTargetUser);
                            _result.add(_item);
                        }
                        // Commits the read-only transaction before returning the list.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                        // Unlike the LiveData variant, the statement is released right after use,
                        // because this callable runs only once.
                        _statement.release();
                    }
                } finally {
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Finds the conversation whose targetGroupUid and targetUserUid both equal the arguments. It
     * resolves to the first such row, or to null when none exists.
     */
    @Override
    public Object findConversation(final long targetGroupUid, final long targetUserUid,
            Continuation<? super Conversation> $completion) {
        // Both conditions must hold. A caller looking up a one-to-one conversation has to pass the
        // exact targetGroupUid stored for it, for example 0 if that is what was inserted.
        final String _sql = "SELECT * FROM Conversation where targetGroupUid = ? AND targetUserUid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // Arguments are bound before execution: index 1 is the group uid and index 2 the user uid.
        _statement.bindLong(_argIndex, targetGroupUid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, targetUserUid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false: a single read needs neither a transaction nor the transaction dispatcher.
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Conversation>() {

            @Override
            public Conversation call() throws Exception {
                // The cursor is read in one pass, so it is not copied.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                    final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                    final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                    final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                    final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                    final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                    final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                    final Conversation _result;
                    // Only the first row is mapped. With no ORDER BY, which of several matching
                    // rows comes first is left to the database.
                    if (_cursor.moveToFirst()) {
                        final long _tmpUid;
                        _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                        final long _tmpTargetGroupUid;
                        _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                        final long _tmpTargetUserUid;
                        _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                        final boolean _tmpIsGroup;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                        // A non-zero flag reads as true.
                        _tmpIsGroup = _tmp != 0;
                        final boolean _tmpIsDeletedByUser;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                        _tmpIsDeletedByUser = _tmp_1 != 0;
                        final Long _tmp_2;
                        // A NULL deletion date stays null before conversion.
                        if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                        }
                        final Date _tmpDeletionDateTime;
                        _tmpDeletionDateTime = dateConverter.toDate(_tmp_2);
                        final boolean _tmpIsArchivedByUser;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                        _tmpIsArchivedByUser = _tmp_3 != 0;
                        final Long _tmp_4;
                        if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                            _tmp_4 = null;
                        } else {
                            _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                        }
                        final Date _tmpArchiveDateTime;
                        _tmpArchiveDateTime = dateConverter.toDate(_tmp_4);
                        // Builds the Conversation in the same field order the adapters bind.
                        _result = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
                    } else {
                        // No matching row gives null, not an exception.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Frees the cursor and statement even when mapping throws.
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Blocking, non-suspend read of every Conversation row, running on the caller's thread.
     */
    @Override
    public List<Conversation> getAllConversations() {
        final String _sql = "SELECT * FROM Conversation";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Checks that no suspending transaction is active, because this blocking call cannot take
        // part in one.
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
            final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
            final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
            final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
            final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
            final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
            final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
            // Sized to the row count, one Conversation per row.
            final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
            // Maps each row to a Conversation with no related data. An empty table returns an
            // empty list, never null.
            while (_cursor.moveToNext()) {
                final Conversation _item;
                final long _tmpUid;
                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                final long _tmpTargetGroupUid;
                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                final long _tmpTargetUserUid;
                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                final boolean _tmpIsGroup;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                // Non-zero reads as true.
                _tmpIsGroup = _tmp != 0;
                final boolean _tmpIsDeletedByUser;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                _tmpIsDeletedByUser = _tmp_1 != 0;
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                }
                final Date _tmpDeletionDateTime;
                // A NULL date is converted from a null Long.
                _tmpDeletionDateTime = dateConverter.toDate(_tmp_2);
                final boolean _tmpIsArchivedByUser;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                _tmpIsArchivedByUser = _tmp_3 != 0;
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                }
                final Date _tmpArchiveDateTime;
                _tmpArchiveDateTime = dateConverter.toDate(_tmp_4);
                // Uses the same constructor order as the other readers.
                _item = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The statement is released after the single pass over the cursor.
            _statement.release();
        }
    }

    /**
     * Resolves to the details of the conversation linked to a user through MultiUserConversation,
     * or to null when that user has no linked conversation.
     */
    @Override
    public Object fetchDetails(final long userUid,
            Continuation<? super ConversationDetails> $completion) {
        // The scalar subquery picks the user's conversationUid. If several links exist SQLite uses
        // the first row it finds; if none exist the comparison is with NULL and matches nothing.
        // unreadMessageCount is a correlated count(*), so it is 0 rather than NULL when nothing is
        // unread.
        final String _sql = "\n"
                + "        SELECT * FROM \n"
                + "            (SELECT *, (SELECT count(*) FROM Message \n"
                + "                WHERE NOT isRead AND inConversationUid = Conversation.uid) \n"
                + "            AS unreadMessageCount FROM Conversation \n"
                + "            WHERE Conversation.uid = (SELECT conversationUid from MultiUserConversation where userUid = ?)) AS C\n"
                + "        LEFT JOIN \n"
                + "            (SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead, \n"
                + "                M.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms \n"
                + "                FROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime) \n"
                + "            AS displayMessage \n"
                + "        ON displayMessage.inConversationUid = C.uid\n"
                + "        ";
        // One argument: the user uid.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Binds the user uid into the MultiUserConversation subquery.
        _statement.bindLong(_argIndex, userUid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // true: runs on the transaction dispatcher, since the callable opens a transaction.
        return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<ConversationDetails>() {

            @Override
            public ConversationDetails call() throws Exception {
                // One transaction covers the joined query and the follow-up fetches.
                database.beginTransaction();
                try {
                    // The rows are walked twice, so the cursor may be copied.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        // unreadMessageCount comes right after the Conversation columns here,
                        // because subquery C appends it to Conversation's own columns.
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        // Relation maps start empty for each call.
                        final LongSparseArray<Group> _collectionInGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionTargetUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessageMaxDateTimeBelongsToGroup = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachments = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessages = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionOwnerOfMessageMaxDateTimeBelongsToGroup = new LongSparseArray<User>();
                        // C holds at most one conversation, and displayMessage has one row per
                        // conversation, so at most one row arrives here; the loop still handles
                        // any count.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                // A group key is added only when targetGroupUid is not NULL.
                                _collectionInGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                // Same rule for the target user key.
                                _collectionTargetUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                // Reply key, present only for a newest message that replies to
                                // another.
                                _collectionMessageMaxDateTimeBelongsToGroup.put(_tmpKey_2, null);
                            }
                            final String _tmpKey_3;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_3 = null;
                            } else {
                                _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_3 != null) {
                                // The message id is registered for attachments.
                                _collectionAttachments.put(_tmpKey_3, null);
                            }
                            final String _tmpKey_4;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_4 = null;
                            } else {
                                _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_4 != null) {
                                // The message id is registered for locations.
                                _collectionLocations.put(_tmpKey_4, null);
                            }
                            final String _tmpKey_5;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_5 = null;
                            } else {
                                _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_5 != null) {
                                // The message id is registered for system messages.
                                _collectionSystemMessages.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                // The sender uid is registered for the second User map.
                                _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.put(_tmpKey_6, null);
                            }
                        }
                        // Rewinds so moveToFirst below reads the same row again.
                        _cursor.moveToPosition(-1);
                        fetchGroups(_collectionInGroup);
                        fetchUsers(_collectionTargetUser);
                        fetchMessages(_collectionMessageMaxDateTimeBelongsToGroup);
                        fetchAttachments(_collectionAttachments);
                        fetchLocations(_collectionLocations);
                        fetchSystemMessages(_collectionSystemMessages);
                        // The sender lookup is separate from the target-user lookup.
                        fetchUsers(_collectionOwnerOfMessageMaxDateTimeBelongsToGroup);
                        final ConversationDetails _result;
                        // moveToFirst maps only the first row. An empty cursor, meaning the user
                        // has no linked conversation, returns null.
                        if (_cursor.moveToFirst()) {
                            final ConversationDetails _item;
                            final int _tmpUnreadMessageCount;
                            // The correlated count(*) never yields NULL: a conversation with 4
                            // unread messages reads 4, and one with none reads 0.
                            _tmpUnreadMessageCount = _cursor.getInt(_cursorIndexOfUnreadMessageCount);
                            final Conversation _tmpConversation;
                            // The Conversation is null only if all eight of its columns are NULL.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmp_2;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmp_2 = null;
                                } else {
                                    _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime;
                                _tmpDeletionDateTime = dateConverter.toDate(_tmp_2);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_3 != 0;
                                final Long _tmp_4;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmp_4 = null;
                                } else {
                                    _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime;
                                _tmpArchiveDateTime = dateConverter.toDate(_tmp_4);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
                            }  else  {
                                _tmpConversation = null;
                            }
                            final MessageDetails _tmpDisplayMessage;
                            // No newest message when all ten displayMessage columns are NULL.
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final String _tmpMessageId;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpMessageId = null;
                                } else {
                                    _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                final Long _tmp_5;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmp_5 = null;
                                } else {
                                    _tmp_5 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                final Date _tmpDateTime;
                                _tmpDateTime = dateConverter.toDate(_tmp_5);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                if (_cursor.isNull(_cursorIndexOfBody)) {
                                    _tmpBody = null;
                                } else {
                                    _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                }
                                final boolean _tmpIsRead;
                                final int _tmp_6;
                                _tmp_6 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_6 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_7;
                                _tmp_7 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_7 != 0;
                                final String _tmpReplyMessageId;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpReplyMessageId = null;
                                } else {
                                    _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_8;
                                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_8 != 0;
                                final Message _tmpMessage;
                                // Builds the newest message in constructor order.
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpReplyMessageIdMessage;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                if (_tmpKey_7 != null) {
                                    // Reply target, or null when its id was not found.
                                    _tmpReplyMessageIdMessage = _collectionMessageMaxDateTimeBelongsToGroup.get(_tmpKey_7);
                                } else {
                                    _tmpReplyMessageIdMessage = null;
                                }
                                final Attachment _tmpAttachmentsAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_8 != null) {
                                    // Attachment for the newest message, or null.
                                    _tmpAttachmentsAttachment = _collectionAttachments.get(_tmpKey_8);
                                } else {
                                    _tmpAttachmentsAttachment = null;
                                }
                                final Location _tmpLocationsLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_9 != null) {
                                    // Location for the newest message, or null.
                                    _tmpLocationsLocation = _collectionLocations.get(_tmpKey_9);
                                } else {
                                    _tmpLocationsLocation = null;
                                }
                                final SystemMessage _tmpSystemMessagesSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_10 != null) {
                                    // System message for the newest message, or null.
                                    _tmpSystemMessagesSystemMessage = _collectionSystemMessages.get(_tmpKey_10);
                                } else {
                                    _tmpSystemMessagesSystemMessage = null;
                                }
                                final User _tmpSenderUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    // Sender from the second User map.
                                    _tmpSenderUser = _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.get(_tmpKey_11);
                                } else {
                                    _tmpSenderUser = null;
                                }
                                _tmpDisplayMessage = new MessageDetails(_tmpMessage,_tmpReplyMessageIdMessage,_tmpAttachmentsAttachment,_tmpLocationsLocation,_tmpSystemMessagesSystemMessage,_tmpSenderUser);
                            }  else  {
                                _tmpDisplayMessage = null;
                            }
                            final Group _tmpGroup;
                            final Long _tmpKey_12;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey_12 = null;
                            } else {
                                _tmpKey_12 = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey_12 != null) {
                                // Group by targetGroupUid.
                                _tmpGroup = _collectionInGroup.get(_tmpKey_12);
                            } else {
                                _tmpGroup = null;
                            }
                            final User _tmpTargetUser;
                            final Long _tmpKey_13;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_13 = null;
                            } else {
                                _tmpKey_13 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_13 != null) {
                                // Target user by targetUserUid.
                                _tmpTargetUser = _collectionTargetUser.get(_tmpKey_13);
                            } else {
                                _tmpTargetUser = null;
                            }
                            // The third constructor argument is null; the user is set on the next
                            // line.
                            _item = new ConversationDetails(_tmpConversation,_tmpGroup,null,_tmpDisplayMessage,_tmpUnreadMessageCount);
                            _item.setUser(_tmpTargetUser);
                            _result = _item;
                        } else {
                            _result = null;
                        }
                        // Commits the read transaction so the result is returned.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                        // A one-time query, so the statement is released right after reading.
                        _statement.release();
                    }
                } finally {
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Resolves to the details of the conversation with the given uid, or to null when no
     * conversation has it.
     */
    @Override
    public Object loadDetailsById(final long uid,
            Continuation<? super ConversationDetails> $completion) {
        // The uid filters both the conversation subquery and the unread-count subquery, so the
        // count scans only that conversation's messages. The newest-message subquery still groups
        // all messages before the join keeps one of them.
        final String _sql = "\n"
                + "        SELECT * FROM (SELECT * FROM Conversation WHERE uid = ?) AS C\n"
                + "    \tLEFT JOIN\n"
                + "        \t(SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead,\n"
                + "            \tM.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms\n"
                + "            \tFROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime)\n"
                + "        \tAS displayMessage\n"
                + "    \tON displayMessage.inConversationUid = C.uid\t \n"
                + "       \tLEFT JOIN\n"
                + "       \t    (SELECT inConversationUid as unreadCountConversationUid,count(*)as unreadMessageCount FROM Message WHERE NOT isRead AND inConversationUid = ? GROUP BY inConversationUid)\n"
                + "    \tON C.uid = unreadCountConversationUid\n"
                + "    \tOrder by displayMessage.dateTime DESC\n"
                + "            ";
        // Two placeholders, both bound to the same uid.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // Index 1 feeds the Conversation filter and index 2 the unread filter. With different
        // values, the unread row would fail the ON match and the count would read as 0.
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, uid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // true: the callable opens its own transaction.
        return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<ConversationDetails>() {

            @Override
            public ConversationDetails call() throws Exception {
                // Keeps the joined row and the related rows from one consistent state.
                database.beginTransaction();
                try {
                    // The cursor may be copied, since it is traversed twice.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        // NULL when this conversation has no unread messages.
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        final LongSparseArray<Group> _collectionInGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionTargetUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessageMaxDateTimeBelongsToGroup = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachments = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessages = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionOwnerOfMessageMaxDateTimeBelongsToGroup = new LongSparseArray<User>();
                        // The filter on uid yields at most one row, and the loop collects its
                        // keys.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                // Group key when targetGroupUid is not NULL.
                                _collectionInGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                // Target user key when targetUserUid is not NULL.
                                _collectionTargetUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                // Reply key, only for a newest message that is a reply.
                                _collectionMessageMaxDateTimeBelongsToGroup.put(_tmpKey_2, null);
                            }
                            final String _tmpKey_3;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_3 = null;
                            } else {
                                _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_3 != null) {
                                // The message id is registered for attachments.
                                _collectionAttachments.put(_tmpKey_3, null);
                            }
                            final String _tmpKey_4;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_4 = null;
                            } else {
                                _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_4 != null) {
                                // The message id is registered for locations.
                                _collectionLocations.put(_tmpKey_4, null);
                            }
                            final String _tmpKey_5;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_5 = null;
                            } else {
                                _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_5 != null) {
                                // The message id is registered for system messages.
                                _collectionSystemMessages.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                // The sender key goes into the second User map.
                                _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.put(_tmpKey_6, null);
                            }
                        }
                        // Rewinds before the mapping step.
                        _cursor.moveToPosition(-1);
                        fetchGroups(_collectionInGroup);
                        fetchUsers(_collectionTargetUser);
                        fetchMessages(_collectionMessageMaxDateTimeBelongsToGroup);
                        fetchAttachments(_collectionAttachments);
                        fetchLocations(_collectionLocations);
                        fetchSystemMessages(_collectionSystemMessages);
                        // The second User query loads senders.
                        fetchUsers(_collectionOwnerOfMessageMaxDateTimeBelongsToGroup);
                        final ConversationDetails _result;
                        // No row means no conversation with that uid, and the result is null.
                        if (_cursor.moveToFirst()) {
                            final ConversationDetails _item;
                            final int _tmpUnreadMessageCount;
                            // A NULL unread count from the LEFT JOIN reads as 0 through getInt.
                            _tmpUnreadMessageCount = _cursor.getInt(_cursorIndexOfUnreadMessageCount);
                            final Conversation _tmpConversation;
                            // The Conversation is built unless all its columns are NULL.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmp_2;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmp_2 = null;
                                } else {
                                    _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime;
                                _tmpDeletionDateTime = dateConverter.toDate(_tmp_2);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_3 != 0;
                                final Long _tmp_4;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmp_4 = null;
                                } else {
                                    _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime;
                                _tmpArchiveDateTime = dateConverter.toDate(_tmp_4);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
                            }  else  {
                                _tmpConversation = null;
                            }
                            final MessageDetails _tmpDisplayMessage;
                            // The display message is null when the conversation has no messages.
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final String _tmpMessageId;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpMessageId = null;
                                } else {
                                    _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                final Long _tmp_5;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmp_5 = null;
                                } else {
                                    _tmp_5 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                final Date _tmpDateTime;
                                _tmpDateTime = dateConverter.toDate(_tmp_5);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                if (_cursor.isNull(_cursorIndexOfBody)) {
                                    _tmpBody = null;
                                } else {
                                    _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                }
                                final boolean _tmpIsRead;
                                final int _tmp_6;
                                _tmp_6 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_6 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_7;
                                _tmp_7 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_7 != 0;
                                final String _tmpReplyMessageId;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpReplyMessageId = null;
                                } else {
                                    _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_8;
                                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_8 != 0;
                                final Message _tmpMessage;
                                // Builds the newest message from the joined columns.
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpReplyMessageIdMessage;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                if (_tmpKey_7 != null) {
                                    // Reply target from the reply map, or null.
                                    _tmpReplyMessageIdMessage = _collectionMessageMaxDateTimeBelongsToGroup.get(_tmpKey_7);
                                } else {
                                    _tmpReplyMessageIdMessage = null;
                                }
                                final Attachment _tmpAttachmentsAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_8 != null) {
                                    // Attachment by message id, or null.
                                    _tmpAttachmentsAttachment = _collectionAttachments.get(_tmpKey_8);
                                } else {
                                    _tmpAttachmentsAttachment = null;
                                }
                                final Location _tmpLocationsLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_9 != null) {
                                    // Location by message id, or null.
                                    _tmpLocationsLocation = _collectionLocations.get(_tmpKey_9);
                                } else {
                                    _tmpLocationsLocation = null;
                                }
                                final SystemMessage _tmpSystemMessagesSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_10 != null) {
                                    // System message by message id, or null.
                                    _tmpSystemMessagesSystemMessage = _collectionSystemMessages.get(_tmpKey_10);
                                } else {
                                    _tmpSystemMessagesSystemMessage = null;
                                }
                                final User _tmpSenderUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    // Sender from the second User map, or null.
                                    _tmpSenderUser = _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.get(_tmpKey_11);
                                } else {
                                    _tmpSenderUser = null;
                                }
                                _tmpDisplayMessage = new MessageDetails(_tmpMessage,_tmpReplyMessageIdMessage,_tmpAttachmentsAttachment,_tmpLocationsLocation,_tmpSystemMessagesSystemMessage,_tmpSenderUser);
                            }  else  {
                                _tmpDisplayMessage = null;
                            }
                            final Group _tmpGroup;
                            final Long _tmpKey_12;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey_12 = null;
                            } else {
                                _tmpKey_12 = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey_12 != null) {
                                // Group from the group map, or null.
                                _tmpGroup = _collectionInGroup.get(_tmpKey_12);
                            } else {
                                _tmpGroup = null;
                            }
                            final User _tmpTargetUser;
                            final Long _tmpKey_13;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_13 = null;
                            } else {
                                _tmpKey_13 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_13 != null) {
                                // Target user from the first User map, or null.
                                _tmpTargetUser = _collectionTargetUser.get(_tmpKey_13);
                            } else {
                                _tmpTargetUser = null;
                            }
                            // The third argument is null; the target user is attached through
                            // setUser.
                            _item = new ConversationDetails(_tmpConversation,_tmpGroup,null,_tmpDisplayMessage,_tmpUnreadMessageCount);
                            _item.setUser(_tmpTargetUser);
                            _result = _item;
                        } else {
                            _result = null;
                        }
                        // Commits the read transaction.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                        // The statement is released after its single use.
                        _statement.release();
                    }
                } finally {
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Resolves to the details of a conversation whose targetGroupUid matches, or to null when none
     * does.
     */
    @Override
    public Object getDetails(final long targetGroupUid,
            Continuation<? super ConversationDetails> $completion) {
        // Same shape as fetchDetails, but it filters Conversation by targetGroupUid.
        // unreadMessageCount is again a correlated count, so it reads 0 instead of NULL when
        // nothing is unread.
        final String _sql = "\n"
                + "        SELECT * FROM \n"
                + "            (SELECT *, (SELECT count(*) FROM Message \n"
                + "                WHERE NOT isRead AND inConversationUid = Conversation.uid) \n"
                + "            AS unreadMessageCount FROM Conversation WHERE Conversation.targetGroupUid = ?) AS C\n"
                + "        LEFT JOIN \n"
                + "            (SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead, \n"
                + "                M.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms \n"
                + "                FROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime) \n"
                + "            AS displayMessage \n"
                + "        ON displayMessage.inConversationUid = C.uid\n"
                + "    ";
        // One argument: the group uid.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Binds the group uid into the filter of subquery C.
        _statement.bindLong(_argIndex, targetGroupUid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // true: the callable opens its own transaction.
        return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<ConversationDetails>() {

            @Override
            public ConversationDetails call() throws Exception {
                // Keeps the joined rows and the related rows consistent with each other.
                database.beginTransaction();
                try {
                    // The cursor may be copied, since it is traversed twice.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        // Follows the Conversation columns, as C appends it to them.
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        final LongSparseArray<Group> _collectionInGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionTargetUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessageMaxDateTimeBelongsToGroup = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachments = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessages = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionOwnerOfMessageMaxDateTimeBelongsToGroup = new LongSparseArray<User>();
                        // Several conversations may share a group uid, so this pass can see
                        // several rows. The keys of all of them are fetched, even though only the
                        // first row is mapped below.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                // A group key for each non-NULL targetGroupUid.
                                _collectionInGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                // A target user key for each non-NULL targetUserUid.
                                _collectionTargetUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                // A reply key for each newest message that is a reply.
                                _collectionMessageMaxDateTimeBelongsToGroup.put(_tmpKey_2, null);
                            }
                            final String _tmpKey_3;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_3 = null;
                            } else {
                                _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_3 != null) {
                                // Message id for attachments.
                                _collectionAttachments.put(_tmpKey_3, null);
                            }
                            final String _tmpKey_4;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_4 = null;
                            } else {
                                _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_4 != null) {
                                // Message id for locations.
                                _collectionLocations.put(_tmpKey_4, null);
                            }
                            final String _tmpKey_5;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_5 = null;
                            } else {
                                _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_5 != null) {
                                // Message id for system messages.
                                _collectionSystemMessages.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                // Sender uid for the second User map.
                                _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.put(_tmpKey_6, null);
                            }
                        }
                        // Rewinds before moveToFirst.
                        _cursor.moveToPosition(-1);
                        fetchGroups(_collectionInGroup);
                        fetchUsers(_collectionTargetUser);
                        fetchMessages(_collectionMessageMaxDateTimeBelongsToGroup);
                        fetchAttachments(_collectionAttachments);
                        fetchLocations(_collectionLocations);
                        fetchSystemMessages(_collectionSystemMessages);
                        // Loads the senders into their own map.
                        fetchUsers(_collectionOwnerOfMessageMaxDateTimeBelongsToGroup);
                        final ConversationDetails _result;
                        // Only the first row is mapped. With no ORDER BY, which of several
                        // matching conversations comes first is left to the database.
                        if (_cursor.moveToFirst()) {
                            final ConversationDetails _item;
                            final int _tmpUnreadMessageCount;
                            // The correlated count gives 0, for example, when every message is
                            // read.
                            _tmpUnreadMessageCount = _cursor.getInt(_cursorIndexOfUnreadMessageCount);
                            final Conversation _tmpConversation;
                            // The Conversation is null only when all of its columns are NULL.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmp_2;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmp_2 = null;
                                } else {
                                    _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime;
                                _tmpDeletionDateTime = dateConverter.toDate(_tmp_2);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_3 != 0;
                                final Long _tmp_4;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmp_4 = null;
                                } else {
                                    _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime;
                                _tmpArchiveDateTime = dateConverter.toDate(_tmp_4);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
                            }  else  {
                                _tmpConversation = null;
                            }
                            final MessageDetails _tmpDisplayMessage;
                            // The display message is null for a conversation with no messages.
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final String _tmpMessageId;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpMessageId = null;
                                } else {
                                    _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                final Long _tmp_5;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmp_5 = null;
                                } else {
                                    _tmp_5 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                final Date _tmpDateTime;
                                _tmpDateTime = dateConverter.toDate(_tmp_5);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                if (_cursor.isNull(_cursorIndexOfBody)) {
                                    _tmpBody = null;
                                } else {
                                    _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                }
                                final boolean _tmpIsRead;
                                final int _tmp_6;
                                _tmp_6 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_6 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_7;
                                _tmp_7 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_7 != 0;
                                final String _tmpReplyMessageId;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpReplyMessageId = null;
                                } else {
                                    _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_8;
                                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_8 != 0;
                                final Message _tmpMessage;
                                // Builds the newest message in constructor order.
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpReplyMessageIdMessage;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                if (_tmpKey_7 != null) {
                                    // Reply target, or null.
                                    _tmpReplyMessageIdMessage = _collectionMessageMaxDateTimeBelongsToGroup.get(_tmpKey_7);
                                } else {
                                    _tmpReplyMessageIdMessage = null;
                                }
                                final Attachment _tmpAttachmentsAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_8 != null) {
                                    // Attachment, or null.
                                    _tmpAttachmentsAttachment = _collectionAttachments.get(_tmpKey_8);
                                } else {
                                    _tmpAttachmentsAttachment = null;
                                }
                                final Location _tmpLocationsLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_9 != null) {
                                    // Location, or null.
                                    _tmpLocationsLocation = _collectionLocations.get(_tmpKey_9);
                                } else {
                                    _tmpLocationsLocation = null;
                                }
                                final SystemMessage _tmpSystemMessagesSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_10 != null) {
                                    // System message, or null.
                                    _tmpSystemMessagesSystemMessage = _collectionSystemMessages.get(_tmpKey_10);
                                } else {
                                    _tmpSystemMessagesSystemMessage = null;
                                }
                                final User _tmpSenderUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    // Sender, or null.
                                    _tmpSenderUser = _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.get(_tmpKey_11);
                                } else {
                                    _tmpSenderUser = null;
                                }
                                _tmpDisplayMessage = new MessageDetails(_tmpMessage,_tmpReplyMessageIdMessage,_tmpAttachmentsAttachment,_tmpLocationsLocation,_tmpSystemMessagesSystemMessage,_tmpSenderUser);
                            }  else  {
                                _tmpDisplayMessage = null;
                            }
                            final Group _tmpGroup;
                            final Long _tmpKey_12;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey_12 = null;
                            } else {
                                _tmpKey_12 = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey_12 != null) {
                                // Group, or null.
                                _tmpGroup = _collectionInGroup.get(_tmpKey_12);
                            } else {
                                _tmpGroup = null;
                            }
                            final User _tmpTargetUser;
                            final Long _tmpKey_13;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_13 = null;
                            } else {
                                _tmpKey_13 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_13 != null) {
                                // Target user, or null.
                                _tmpTargetUser = _collectionTargetUser.get(_tmpKey_13);
                            } else {
                                _tmpTargetUser = null;
                            }
                            // The third argument is null; the user is attached next through
                            // setUser.
                            _item = new ConversationDetails(_tmpConversation,_tmpGroup,null,_tmpDisplayMessage,_tmpUnreadMessageCount);
                            _item.setUser(_tmpTargetUser);
                            _result = _item;
                        } else {
                            _result = null;
                        }
                        // Commits the read transaction.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                        // The statement is released after its single use.
                        _statement.release();
                    }
                } finally {
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Returns LiveData for one conversation's details, found by uid, and re-evaluated whenever a
     * watched table changes. It emits null while no conversation has that uid.
     */
    @Override
    public LiveData<ConversationDetails> observeDetailsById(final long uid) {
        // Same SQL as loadDetailsById: the uid filters both the conversation and the unread count.
        final String _sql = "\n"
                + "        SELECT * FROM (SELECT * FROM Conversation WHERE uid = ?) AS C\n"
                + "    \tLEFT JOIN\n"
                + "        \t(SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead,\n"
                + "            \tM.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms\n"
                + "            \tFROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime)\n"
                + "        \tAS displayMessage\n"
                + "    \tON displayMessage.inConversationUid = C.uid\t \n"
                + "       \tLEFT JOIN\n"
                + "       \t    (SELECT inConversationUid as unreadCountConversationUid,count(*)as unreadMessageCount FROM Message WHERE NOT isRead AND inConversationUid = ? GROUP BY inConversationUid)\n"
                + "    \tON C.uid = unreadCountConversationUid\n"
                + "    \tOrder by displayMessage.dateTime DESC\n"
                + "            ";
        // Two placeholders, both bound once here and reused on every re-run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // Index 1 filters Conversation.
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        // Index 2 filters the unread count to the same conversation.
        _statement.bindLong(_argIndex, uid);
        // The seven watched tables cover every table read by the query and the fetch helpers, so
        // any relevant write triggers a fresh evaluation.
        return database.getInvalidationTracker().createLiveData(new String[] {"Group","User","Message","Attachment","Location","SystemMessage","Conversation"}, true, new Callable<ConversationDetails>() {

            @Override
            public ConversationDetails call() throws Exception {
                // Each evaluation reads under one transaction.
                database.beginTransaction();
                try {
                    // The cursor may be copied, since it is walked twice.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        // NULL when this conversation has nothing unread.
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        final LongSparseArray<Group> _collectionInGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionTargetUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessageMaxDateTimeBelongsToGroup = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachments = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessages = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionOwnerOfMessageMaxDateTimeBelongsToGroup = new LongSparseArray<User>();
                        // At most one row, because of the uid filter.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                // Group key.
                                _collectionInGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                // Target user key.
                                _collectionTargetUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                // Reply key, for replies only.
                                _collectionMessageMaxDateTimeBelongsToGroup.put(_tmpKey_2, null);
                            }
                            final String _tmpKey_3;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_3 = null;
                            } else {
                                _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_3 != null) {
                                // Message id for attachments.
                                _collectionAttachments.put(_tmpKey_3, null);
                            }
                            final String _tmpKey_4;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_4 = null;
                            } else {
                                _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_4 != null) {
                                // Message id for locations.
                                _collectionLocations.put(_tmpKey_4, null);
                            }
                            final String _tmpKey_5;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_5 = null;
                            } else {
                                _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_5 != null) {
                                // Message id for system messages.
                                _collectionSystemMessages.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                // Sender key.
                                _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.put(_tmpKey_6, null);
                            }
                        }
                        // Rewinds before mapping.
                        _cursor.moveToPosition(-1);
                        fetchGroups(_collectionInGroup);
                        fetchUsers(_collectionTargetUser);
                        fetchMessages(_collectionMessageMaxDateTimeBelongsToGroup);
                        fetchAttachments(_collectionAttachments);
                        fetchLocations(_collectionLocations);
                        fetchSystemMessages(_collectionSystemMessages);
                        // Loads the senders separately.
                        fetchUsers(_collectionOwnerOfMessageMaxDateTimeBelongsToGroup);
                        final ConversationDetails _result;
                        // Null when no conversation has the uid; observers then receive null.
                        if (_cursor.moveToFirst()) {
                            final ConversationDetails _item;
                            final int _tmpUnreadMessageCount;
                            // A NULL count reads as 0.
                            _tmpUnreadMessageCount = _cursor.getInt(_cursorIndexOfUnreadMessageCount);
                            final Conversation _tmpConversation;
                            // The Conversation is built unless all of its columns are NULL.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmp_2;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmp_2 = null;
                                } else {
                                    _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime;
                                _tmpDeletionDateTime = dateConverter.toDate(_tmp_2);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_3 != 0;
                                final Long _tmp_4;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmp_4 = null;
                                } else {
                                    _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime;
                                _tmpArchiveDateTime = dateConverter.toDate(_tmp_4);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
                            }  else  {
                                _tmpConversation = null;
                            }
                            final MessageDetails _tmpDisplayMessage;
                            // The display message is null when there are no messages.
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final String _tmpMessageId;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpMessageId = null;
                                } else {
                                    _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                final Long _tmp_5;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmp_5 = null;
                                } else {
                                    _tmp_5 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                final Date _tmpDateTime;
                                _tmpDateTime = dateConverter.toDate(_tmp_5);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                if (_cursor.isNull(_cursorIndexOfBody)) {
                                    _tmpBody = null;
                                } else {
                                    _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                }
                                final boolean _tmpIsRead;
                                final int _tmp_6;
                                _tmp_6 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_6 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_7;
                                _tmp_7 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_7 != 0;
                                final String _tmpReplyMessageId;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpReplyMessageId = null;
                                } else {
                                    _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_8;
                                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_8 != 0;
                                final Message _tmpMessage;
                                // Builds the newest message.
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpReplyMessageIdMessage;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                if (_tmpKey_7 != null) {
                                    // Reply target, or null.
                                    _tmpReplyMessageIdMessage = _collectionMessageMaxDateTimeBelongsToGroup.get(_tmpKey_7);
                                } else {
                                    _tmpReplyMessageIdMessage = null;
                                }
                                final Attachment _tmpAttachmentsAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_8 != null) {
                                    // Attachment, or null.
                                    _tmpAttachmentsAttachment = _collectionAttachments.get(_tmpKey_8);
                                } else {
                                    _tmpAttachmentsAttachment = null;
                                }
                                final Location _tmpLocationsLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_9 != null) {
                                    // Location, or null.
                                    _tmpLocationsLocation = _collectionLocations.get(_tmpKey_9);
                                } else {
                                    _tmpLocationsLocation = null;
                                }
                                final SystemMessage _tmpSystemMessagesSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_10 != null) {
                                    // System message, or null.
                                    _tmpSystemMessagesSystemMessage = _collectionSystemMessages.get(_tmpKey_10);
                                } else {
                                    _tmpSystemMessagesSystemMessage = null;
                                }
                                final User _tmpSenderUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    // Sender, or null.
                                    _tmpSenderUser = _collectionOwnerOfMessageMaxDateTimeBelongsToGroup.get(_tmpKey_11);
                                } else {
                                    _tmpSenderUser = null;
                                }
                                _tmpDisplayMessage = new MessageDetails(_tmpMessage,_tmpReplyMessageIdMessage,_tmpAttachmentsAttachment,_tmpLocationsLocation,_tmpSystemMessagesSystemMessage,_tmpSenderUser);
                            }  else  {
                                _tmpDisplayMessage = null;
                            }
                            final Group _tmpGroup;
                            final Long _tmpKey_12;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey_12 = null;
                            } else {
                                _tmpKey_12 = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey_12 != null) {
                                // Group, or null.
                                _tmpGroup = _collectionInGroup.get(_tmpKey_12);
                            } else {
                                _tmpGroup = null;
                            }
                            final User _tmpTargetUser;
                            final Long _tmpKey_13;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_13 = null;
                            } else {
                                _tmpKey_13 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_13 != null) {
                                // Target user, or null.
                                _tmpTargetUser = _collectionTargetUser.get(_tmpKey_13);
                            } else {
                                _tmpTargetUser = null;
                            }
                            // The third argument is null; the user is set next through setUser.
                            _item = new ConversationDetails(_tmpConversation,_tmpGroup,null,_tmpDisplayMessage,_tmpUnreadMessageCount);
                            _item.setUser(_tmpTargetUser);
                            _result = _item;
                        } else {
                            _result = null;
                        }
                        // Commits the read transaction.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        // The cursor is closed after each run, and the statement is kept for later
                        // runs until finalize.
                        _cursor.close();
                    }
                } finally {
                    database.endTransaction();
                }
            }

            // Releases the bound statement once the LiveData's callable is finalized.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns an empty list, so the database supplies no converter instances for this DAO; date
     * conversion uses the dateConverter field directly.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Fills the Group values of _map for the uid keys it holds, leaving null for uids with no
     * Group row. It returns at once for an empty map.
     */
    public final void fetchGroups(final LongSparseArray<Group> _map) {
        if (_map.isEmpty()) {
            return;
        }
        // SQLite caps bound variables at 999, so larger key sets are fetched in chunks
        if (_map.size() > 999) {
            // For example, 2,500 keys are split into sub-maps of 999, 999 and 502. Each recursive
            // call fills its own sub-map, and those entries are copied back into _map.
            RelationUtil.recursiveFetchLongSparseArray(_map, false, (mapIndex) -> {
                fetchGroups(mapIndex);
                return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Selects six Group columns in a fixed order that the hard-coded indexes below rely on.
        _stringBuilder.append("SELECT `uid`,`id`,`name`,`serverName`,`isExternalPartyGroupChat`,`type` FROM `Group` WHERE `uid` IN (");
        final int _inputSize = _map.size();
        // One placeholder per key: 3 keys give IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The argument count equals the key count; nothing else is bound.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in the map's index order, starting at argument 1.
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        // The single pass needs no copy.
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // If the key column is absent, the method returns and leaves every value null instead
            // of throwing.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "uid");
            if (_itemKeyIndex == -1) {
                return;
            }
            // The fixed indexes 0 to 5 follow the SELECT list. Reordering that list means updating
            // these.
            final int _cursorIndexOfUid = 0;
            final int _cursorIndexOfId = 1;
            final int _cursorIndexOfName = 2;
            final int _cursorIndexOfServerName = 3;
            final int _cursorIndexOfIsExternalPartyGroupChat = 4;
            final int _cursorIndexOfType = 5;
            while(_cursor.moveToNext()) {
                final long _tmpKey;
                _tmpKey = _cursor.getLong(_itemKeyIndex);
                // Only requested keys are filled. This matters during chunking, where _map is a
                // sub-map.
                if (_map.containsKey(_tmpKey)) {
                    final Group _item;
                    final long _tmpUid;
                    _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                    final String _tmpId;
                    if (_cursor.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                    }
                    final String _tmpName;
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                    }
                    final String _tmpServerName;
                    if (_cursor.isNull(_cursorIndexOfServerName)) {
                        _tmpServerName = null;
                    } else {
                        _tmpServerName = _cursor.getString(_cursorIndexOfServerName);
                    }
                    final boolean _tmpIsExternalPartyGroupChat;
                    final int _tmp;
                    _tmp = _cursor.getInt(_cursorIndexOfIsExternalPartyGroupChat);
                    // A non-zero stored flag reads as true.
                    _tmpIsExternalPartyGroupChat = _tmp != 0;
                    final int _tmpType;
                    _tmpType = _cursor.getInt(_cursorIndexOfType);
                    _item = new Group(_tmpUid,_tmpId,_tmpName,_tmpServerName,_tmpIsExternalPartyGroupChat,_tmpType);
                    // Replaces the null placeholder for this uid with the loaded Group.
                    _map.put(_tmpKey, _item);
                }
            }
        } finally {
            // The cursor is closed even when mapping throws.
            _cursor.close();
        }
    }

    /**
     * Fills the User values for the uid keys in _map, leaving null where no User row exists. Every
     * detail loader calls it twice: once for target users and once for senders.
     */
    public final void fetchUsers(final LongSparseArray<User> _map) {
        if (_map.isEmpty()) {
            return;
        }
        // Same 999-key chunking as fetchGroups: for example, 1,000 keys become chunks of 999 and
        // 1.
        if (_map.size() > 999) {
            RelationUtil.recursiveFetchLongSparseArray(_map, false, (mapIndex) -> {
                fetchUsers(mapIndex);
                return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Six User columns, in the order the fixed indexes below expect.
        _stringBuilder.append("SELECT `uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier` FROM `User` WHERE `uid` IN (");
        final int _inputSize = _map.size();
        // One placeholder per requested uid.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            // Binds the uid keys in index order.
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // A missing uid column leaves every value null.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "uid");
            if (_itemKeyIndex == -1) {
                return;
            }
            // Fixed positions that mirror the SELECT list.
            final int _cursorIndexOfUid = 0;
            final int _cursorIndexOfId = 1;
            final int _cursorIndexOfServerName = 2;
            final int _cursorIndexOfFirstName = 3;
            final int _cursorIndexOfLastName = 4;
            final int _cursorIndexOfExternalIdentifier = 5;
            while(_cursor.moveToNext()) {
                final long _tmpKey;
                _tmpKey = _cursor.getLong(_itemKeyIndex);
                // Only rows for requested uids are mapped.
                if (_map.containsKey(_tmpKey)) {
                    final User _item;
                    final long _tmpUid;
                    _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                    final String _tmpId;
                    if (_cursor.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                    }
                    final String _tmpServerName;
                    if (_cursor.isNull(_cursorIndexOfServerName)) {
                        _tmpServerName = null;
                    } else {
                        _tmpServerName = _cursor.getString(_cursorIndexOfServerName);
                    }
                    final String _tmpFirstName;
                    if (_cursor.isNull(_cursorIndexOfFirstName)) {
                        _tmpFirstName = null;
                    } else {
                        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                    }
                    final String _tmpLastName;
                    if (_cursor.isNull(_cursorIndexOfLastName)) {
                        _tmpLastName = null;
                    } else {
                        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                    }
                    final String _tmpExternalIdentifier;
                    if (_cursor.isNull(_cursorIndexOfExternalIdentifier)) {
                        _tmpExternalIdentifier = null;
                    } else {
                        _tmpExternalIdentifier = _cursor.getString(_cursorIndexOfExternalIdentifier);
                    }
                    // Constructor order matches the SELECT order.
                    _item = new User(_tmpUid,_tmpId,_tmpServerName,_tmpFirstName,_tmpLastName,_tmpExternalIdentifier);
                    // Replaces the placeholder with the loaded User.
                    _map.put(_tmpKey, _item);
                }
            }
        } finally {
            // The cursor is closed on every path.
            _cursor.close();
        }
    }

    /**
     * Fills the Message values for the messageId keys in _map; the detail loaders use it for
     * replied-to messages. Ids with no stored message stay null.
     */
    public final void fetchMessages(final ArrayMap<String, Message> _map) {
        // The key set is a live view of the map, used both for the emptiness check and for
        // binding.
        final Set<String> __mapKeySet = _map.keySet();
        if (__mapKeySet.isEmpty()) {
            return;
        }
        if (_map.size() > 999) {
            // Splits more than 999 keys into chunks, as fetchGroups does, and merges the results
            // back.
            RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
                fetchMessages(map);
                return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Ten Message columns in the order the fixed indexes use.
        _stringBuilder.append("SELECT `messageId`,`inConversationUid`,`dateTime`,`body`,`state`,`replyMessageId`,`isIncoming`,`isRead`,`senderUserUid`,`isSms` FROM `Message` WHERE `messageId` IN (");
        final int _inputSize = __mapKeySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : __mapKeySet) {
            // A null key binds NULL, which no IN comparison matches, so it stays unfilled. The
            // collectors never add null keys anyway, since they skip NULL columns.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // A missing messageId column leaves every value null.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "messageId");
            if (_itemKeyIndex == -1) {
                return;
            }
            // Fixed indexes follow the SELECT list.
            final int _cursorIndexOfMessageId = 0;
            final int _cursorIndexOfInConversationUid = 1;
            final int _cursorIndexOfDateTime = 2;
            final int _cursorIndexOfBody = 3;
            final int _cursorIndexOfState = 4;
            final int _cursorIndexOfReplyMessageId = 5;
            final int _cursorIndexOfIsIncoming = 6;
            final int _cursorIndexOfIsRead = 7;
            final int _cursorIndexOfSenderUserUid = 8;
            final int _cursorIndexOfIsSms = 9;
            while(_cursor.moveToNext()) {
                final String _tmpKey;
                if (_cursor.isNull(_itemKeyIndex)) {
                    _tmpKey = null;
                } else {
                    _tmpKey = _cursor.getString(_itemKeyIndex);
                }
                // Rows whose messageId is NULL or was not requested are skipped.
                if (_tmpKey != null  && _map.containsKey(_tmpKey)) {
                    final Message _item_1;
                    final String _tmpMessageId;
                    if (_cursor.isNull(_cursorIndexOfMessageId)) {
                        _tmpMessageId = null;
                    } else {
                        _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                    }
                    final long _tmpInConversationUid;
                    _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                    final Date _tmpDateTime;
                    final Long _tmp;
                    if (_cursor.isNull(_cursorIndexOfDateTime)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getLong(_cursorIndexOfDateTime);
                    }
                    // The date goes through the shared converter, and a NULL stays a null Long
                    // before conversion.
                    _tmpDateTime = dateConverter.toDate(_tmp);
                    final String _tmpBody;
                    if (_cursor.isNull(_cursorIndexOfBody)) {
                        _tmpBody = null;
                    } else {
                        _tmpBody = _cursor.getString(_cursorIndexOfBody);
                    }
                    final int _tmpState;
                    _tmpState = _cursor.getInt(_cursorIndexOfState);
                    final String _tmpReplyMessageId;
                    if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                        _tmpReplyMessageId = null;
                    } else {
                        _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                    }
                    final boolean _tmpIsIncoming;
                    final int _tmp_1;
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
                    _tmpIsIncoming = _tmp_1 != 0;
                    final boolean _tmpIsRead;
                    final int _tmp_2;
                    _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
                    // A non-zero flag reads as true.
                    _tmpIsRead = _tmp_2 != 0;
                    final long _tmpSenderUserUid;
                    _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                    final boolean _tmpIsSms;
                    final int _tmp_3;
                    _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
                    _tmpIsSms = _tmp_3 != 0;
                    // Constructor order: id, conversation, date, body, state, reply, incoming,
                    // read, sender, sms.
                    _item_1 = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                    // Replaces the placeholder for this message id.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills the Attachment values keyed by inMessageId. A message with several attachments ends up
     * with whichever row the cursor returns last, because each put replaces the previous one.
     */
    public final void fetchAttachments(final ArrayMap<String, Attachment> _map) {
        final Set<String> __mapKeySet = _map.keySet();
        if (__mapKeySet.isEmpty()) {
            return;
        }
        if (_map.size() > 999) {
            // Chunks more than 999 message ids, as the other helpers do.
            RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
                fetchAttachments(map);
                return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Six Attachment columns in a fixed order.
        _stringBuilder.append("SELECT `inMessageId`,`id`,`size`,`name`,`fileType`,`attachmentType` FROM `Attachment` WHERE `inMessageId` IN (");
        final int _inputSize = __mapKeySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Binds each message id as a string.
        for (String _item : __mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // A missing key column leaves every value null.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "inMessageId");
            if (_itemKeyIndex == -1) {
                return;
            }
            // Fixed indexes mirror the SELECT list.
            final int _cursorIndexOfInMessageId = 0;
            final int _cursorIndexOfId = 1;
            final int _cursorIndexOfSize = 2;
            final int _cursorIndexOfName = 3;
            final int _cursorIndexOfFileType = 4;
            final int _cursorIndexOfAttachmentType = 5;
            while(_cursor.moveToNext()) {
                final String _tmpKey;
                if (_cursor.isNull(_itemKeyIndex)) {
                    _tmpKey = null;
                } else {
                    _tmpKey = _cursor.getString(_itemKeyIndex);
                }
                // Only rows for requested message ids are kept.
                if (_tmpKey != null  && _map.containsKey(_tmpKey)) {
                    final Attachment _item_1;
                    final String _tmpInMessageId;
                    if (_cursor.isNull(_cursorIndexOfInMessageId)) {
                        _tmpInMessageId = null;
                    } else {
                        _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
                    }
                    final String _tmpId;
                    if (_cursor.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                    }
                    final long _tmpSize;
                    // size is read as a long.
                    _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                    final String _tmpName;
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                    }
                    final String _tmpFileType;
                    if (_cursor.isNull(_cursorIndexOfFileType)) {
                        _tmpFileType = null;
                    } else {
                        _tmpFileType = _cursor.getString(_cursorIndexOfFileType);
                    }
                    final int _tmpAttachmentType;
                    _tmpAttachmentType = _cursor.getInt(_cursorIndexOfAttachmentType);
                    // Builds the Attachment in SELECT order.
                    _item_1 = new Attachment(_tmpInMessageId,_tmpId,_tmpSize,_tmpName,_tmpFileType,_tmpAttachmentType);
                    // Later rows with the same key overwrite earlier ones.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills the Location values keyed by inMessageId. Messages without a Location row stay null.
     */
    public final void fetchLocations(final ArrayMap<String, Location> _map) {
        final Set<String> __mapKeySet = _map.keySet();
        if (__mapKeySet.isEmpty()) {
            return;
        }
        if (_map.size() > 999) {
            // Same 999-key chunking as the other helpers.
            RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
                fetchLocations(map);
                return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Four columns; isLive, latitude and longitude are all read as strings.
        _stringBuilder.append("SELECT `inMessageId`,`isLive`,`latitude`,`longitude` FROM `Location` WHERE `inMessageId` IN (");
        final int _inputSize = __mapKeySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : __mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // A missing key column leaves every value null.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "inMessageId");
            if (_itemKeyIndex == -1) {
                return;
            }
            // Fixed indexes follow the SELECT list.
            final int _cursorIndexOfInMessageId = 0;
            final int _cursorIndexOfIsLive = 1;
            final int _cursorIndexOfLatitude = 2;
            final int _cursorIndexOfLongitude = 3;
            while(_cursor.moveToNext()) {
                final String _tmpKey;
                if (_cursor.isNull(_itemKeyIndex)) {
                    _tmpKey = null;
                } else {
                    _tmpKey = _cursor.getString(_itemKeyIndex);
                }
                // Only requested message ids are mapped.
                if (_tmpKey != null  && _map.containsKey(_tmpKey)) {
                    final Location _item_1;
                    final String _tmpInMessageId;
                    if (_cursor.isNull(_cursorIndexOfInMessageId)) {
                        _tmpInMessageId = null;
                    } else {
                        _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
                    }
                    // isLive is read with getString, so a stored integer arrives as its text form,
                    // for example "1".
                    final String _tmpIsLive;
                    if (_cursor.isNull(_cursorIndexOfIsLive)) {
                        _tmpIsLive = null;
                    } else {
                        _tmpIsLive = _cursor.getString(_cursorIndexOfIsLive);
                    }
                    final String _tmpLatitude;
                    if (_cursor.isNull(_cursorIndexOfLatitude)) {
                        _tmpLatitude = null;
                    } else {
                        _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
                    }
                    final String _tmpLongitude;
                    if (_cursor.isNull(_cursorIndexOfLongitude)) {
                        _tmpLongitude = null;
                    } else {
                        _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
                    }
                    // Builds the Location in SELECT order.
                    _item_1 = new Location(_tmpInMessageId,_tmpIsLive,_tmpLatitude,_tmpLongitude);
                    // Replaces the placeholder; a later row with the same key would win.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills the SystemMessage values keyed by inMessageId. If several rows share a key, the last
     * row read wins.
     */
    public final void fetchSystemMessages(final ArrayMap<String, SystemMessage> _map) {
        final Set<String> __mapKeySet = _map.keySet();
        if (__mapKeySet.isEmpty()) {
            return;
        }
        if (_map.size() > 999) {
            // Same 999-key chunking and merge.
            RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
                fetchSystemMessages(map);
                return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Six SystemMessage columns in a fixed order.
        _stringBuilder.append("SELECT `inMessageId`,`userInvolvedUid`,`type`,`usersInvolvedUid`,`oldDisplay`,`details` FROM `SystemMessage` WHERE `inMessageId` IN (");
        final int _inputSize = __mapKeySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : __mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // A missing key column leaves every value null.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "inMessageId");
            if (_itemKeyIndex == -1) {
                return;
            }
            // Fixed indexes mirror the SELECT list.
            final int _cursorIndexOfInMessageId = 0;
            final int _cursorIndexOfUserInvolvedUid = 1;
            final int _cursorIndexOfType = 2;
            final int _cursorIndexOfUsersInvolvedUid = 3;
            final int _cursorIndexOfOldDisplay = 4;
            final int _cursorIndexOfDetails = 5;
            while(_cursor.moveToNext()) {
                final String _tmpKey;
                if (_cursor.isNull(_itemKeyIndex)) {
                    _tmpKey = null;
                } else {
                    _tmpKey = _cursor.getString(_itemKeyIndex);
                }
                // Only requested message ids are mapped.
                if (_tmpKey != null  && _map.containsKey(_tmpKey)) {
                    final SystemMessage _item_1;
                    final String _tmpInMessageId;
                    if (_cursor.isNull(_cursorIndexOfInMessageId)) {
                        _tmpInMessageId = null;
                    } else {
                        _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
                    }
                    final long _tmpUserInvolvedUid;
                    // userInvolvedUid is read as a long, so a NULL cell here reads as 0.
                    _tmpUserInvolvedUid = _cursor.getLong(_cursorIndexOfUserInvolvedUid);
                    final int _tmpType;
                    // type is read as a plain int.
                    _tmpType = _cursor.getInt(_cursorIndexOfType);
                    final String _tmpUsersInvolvedUid;
                    if (_cursor.isNull(_cursorIndexOfUsersInvolvedUid)) {
                        _tmpUsersInvolvedUid = null;
                    } else {
                        // usersInvolvedUid is a string column, kept as text.
                        _tmpUsersInvolvedUid = _cursor.getString(_cursorIndexOfUsersInvolvedUid);
                    }
                    final String _tmpOldDisplay;
                    if (_cursor.isNull(_cursorIndexOfOldDisplay)) {
                        _tmpOldDisplay = null;
                    } else {
                        _tmpOldDisplay = _cursor.getString(_cursorIndexOfOldDisplay);
                    }
                    final String _tmpDetails;
                    if (_cursor.isNull(_cursorIndexOfDetails)) {
                        _tmpDetails = null;
                    } else {
                        _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
                    }
                    // Builds the SystemMessage in SELECT order.
                    _item_1 = new SystemMessage(_tmpInMessageId,_tmpUserInvolvedUid,_tmpType,_tmpUsersInvolvedUid,_tmpOldDisplay,_tmpDetails);
                    // Replaces the placeholder for this message id.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            // The cursor is closed on every path, including early returns.
            _cursor.close();
        }
    }
}
