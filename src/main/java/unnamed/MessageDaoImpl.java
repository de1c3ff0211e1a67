/*
 * Implements MessageDao on a Room database for the Message table. Suspending methods hand a
 * Callable and the caller's Continuation to CoroutinesRoom.execute; LiveData methods register a
 * Callable that the invalidation tracker reruns whenever a listed table changes. Each Message is
 * bound and read in one ten-column order, messageId through isSms, with dates passed through the
 * DateConverter and booleans stored as 1 or 0. Reads returning MessageDetails or
 * ConversationDetails walk one cursor twice: first they gather related keys into maps that the
 * load...ByIds helpers fill with IN queries, then they build each result from the row plus map
 * lookups.
 */
package unnamed;

import android.database.Cursor;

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

public final class MessageDaoImpl implements MessageDao {
    /**
     * Database that every adapter, shared statement, query and transaction in this class runs
     * against. The constructor builds every adapter on it, and the methods below call
     * beginTransaction, setTransactionSuccessful and endTransaction on it directly.
     */
    public final RoomDatabase db;
    /**
     * Insert adapter behind insertMessage and insertMessages. Its SQL is INSERT OR REPLACE, so
     * when a new row clashes with an existing one on a unique key, the existing row is deleted and
     * the new row is written in its place instead of the insert failing.
     */
    public final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;
    public final EntityInsertionAdapter<Message> __insertionAdapterOfMessage_1;
    /**
     * Delete adapter behind deleteMessage. It binds only the messageId of the given object, so
     * every other field of that Message is ignored when choosing the row to delete.
     */
    public final EntityDeletionOrUpdateAdapter<Message> __deletionAdapterOfMessage;
    /**
     * Update adapter behind updateMessages. It rewrites all ten columns of the row whose messageId
     * equals the object's own messageId. UPDATE OR ABORT makes a constraint clash fail that
     * statement and throw.
     */
    public final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;
    /**
     * Shared statement behind updateInConversation. A SharedSQLiteStatement lends out one compiled
     * statement through acquire and takes it back through release. Each use must bind its
     * arguments after acquire and release the statement when done, which the methods below do in a
     * finally block.
     */
    public final SharedSQLiteStatement __preparedStmtOfUpdateInConversation;
    /**
     * Shared statement behind deleteById, with one placeholder for the message id.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteMessage;
    /**
     * Shared statement behind deleteByConversation, with one placeholder for the conversation uid.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteByConversation;
    public final SharedSQLiteStatement __preparedStmtOfDeleteAllMessages;
    /**
     * Shared statement behind deleteAllMessages. Its SQL has no placeholders, so nothing is bound
     * before it runs.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    /**
     * Converter used by every bind and every read below. Binds call toTimestamp and check the
     * resulting Long for null before choosing bindNull or bindLong. Reads pass either null or the
     * stored Long to toDate, so the converter receives null for a NULL column.
     */
    public final DateConverter dateConverter = new DateConverter();

    /**
     * Returns an empty list, so this DAO asks the database for no converter instances. The
     * DateConverter it uses is the field created in this class.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Builds each adapter and shared statement once for the given database. In each bind method
     * the placeholder numbers, counted from 1, follow the column list of its SQL. Adding or
     * reordering a column therefore means changing both the SQL string and every bind index after
     * it.
     */
    public MessageDaoImpl(RoomDatabase roomDatabase) {
        this.db = roomDatabase;
        this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(roomDatabase) {
            @Override
            public String createQuery() {
                // Ten placeholders map one to one onto the ten listed columns, in the same order
                // the bind method below fills them.
                return "INSERT OR REPLACE INTO `Message` (`messageId`,`inConversationUid`,`dateTime`,`body`,`state`,`replyMessageId`,`isIncoming`,`isRead`,`senderUserUid`,`isSms`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Message message) {
                // Nullable text fields bind NULL or their string. Fields read through primitive
                // getters, such as the conversation uid, state and sender uid, are bound directly
                // with no null branch.
                if (message.getMessageId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, message.getMessageId());
                }
                supportSQLiteStatement.bindLong(2, message.getInConversationUid());
                // The date goes through the converter first. A null Date, or any date the
                // converter turns into null, is stored as SQL NULL rather than a number.
                Long timestamp = MessageDaoImpl.this.dateConverter.toTimestamp(message.getDateTime());
                if (timestamp == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindLong(3, timestamp.longValue());
                }
                if (message.getBody() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, message.getBody());
                }
                supportSQLiteStatement.bindLong(5, message.getState());
                if (message.getReplyMessageId() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, message.getReplyMessageId());
                }
                // Booleans are stored as 1 for true and 0 for false. Every reader in this class
                // turns any nonzero value back into true.
                supportSQLiteStatement.bindLong(7, message.isIncoming() ? 1L : 0L);
                supportSQLiteStatement.bindLong(8, message.isRead() ? 1L : 0L);
                supportSQLiteStatement.bindLong(9, message.getSenderUserUid());
                supportSQLiteStatement.bindLong(10, message.isSms() ? 1L : 0L);
            }
        };
        this.__insertionAdapterOfMessage_1 = new EntityInsertionAdapter<Message>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `Message` (`messageId`,`inConversationUid`,`dateTime`,`body`,`state`,`replyMessageId`,`isIncoming`,`isRead`,`senderUserUid`,`isSms`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Message message) {
                if (message.getMessageId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, message.getMessageId());
                }
                supportSQLiteStatement.bindLong(2, message.getInConversationUid());
                Long timestamp = MessageDaoImpl.this.dateConverter.toTimestamp(message.getDateTime());
                if (timestamp == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindLong(3, timestamp.longValue());
                }
                if (message.getBody() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, message.getBody());
                }
                supportSQLiteStatement.bindLong(5, message.getState());
                if (message.getReplyMessageId() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, message.getReplyMessageId());
                }
                supportSQLiteStatement.bindLong(7, message.isIncoming() ? 1L : 0L);
                supportSQLiteStatement.bindLong(8, message.isRead() ? 1L : 0L);
                supportSQLiteStatement.bindLong(9, message.getSenderUserUid());
                supportSQLiteStatement.bindLong(10, message.isSms() ? 1L : 0L);
            }
        };
        this.__deletionAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(roomDatabase) {
            @Override
            public String createQuery() {
                // Only the messageId is matched. A Message whose messageId is null binds NULL, and
                // messageId = NULL is never true in SQL, so such a delete removes no row.
                return "DELETE FROM `Message` WHERE `messageId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Message message) {
                if (message.getMessageId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, message.getMessageId());
                }
            }
        };
        this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(roomDatabase) {
            @Override
            public String createQuery() {
                // Eleven placeholders: the ten SET values in column order, then messageId once
                // more for the WHERE clause that picks the row.
                return "UPDATE OR ABORT `Message` SET `messageId` = ?,`inConversationUid` = ?,`dateTime` = ?,`body` = ?,`state` = ?,`replyMessageId` = ?,`isIncoming` = ?,`isRead` = ?,`senderUserUid` = ?,`isSms` = ? WHERE `messageId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Message message) {
                if (message.getMessageId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, message.getMessageId());
                }
                supportSQLiteStatement.bindLong(2, message.getInConversationUid());
                Long timestamp = MessageDaoImpl.this.dateConverter.toTimestamp(message.getDateTime());
                if (timestamp == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindLong(3, timestamp.longValue());
                }
                if (message.getBody() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, message.getBody());
                }
                supportSQLiteStatement.bindLong(5, message.getState());
                if (message.getReplyMessageId() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, message.getReplyMessageId());
                }
                supportSQLiteStatement.bindLong(7, message.isIncoming() ? 1L : 0L);
                supportSQLiteStatement.bindLong(8, message.isRead() ? 1L : 0L);
                supportSQLiteStatement.bindLong(9, message.getSenderUserUid());
                supportSQLiteStatement.bindLong(10, message.isSms() ? 1L : 0L);
                // Slot 11 is the WHERE key and takes the same messageId as slot 1, so the key
                // column is written back with its own value. A Message whose id matches no stored
                // row updates nothing and raises no error.
                if (message.getMessageId() == null) {
                    supportSQLiteStatement.bindNull(11);
                } else {
                    supportSQLiteStatement.bindString(11, message.getMessageId());
                }
            }
        };
        this.__preparedStmtOfUpdateInConversation = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // The first placeholder is the new uid written into the rows and the second is the
                // old uid that selects them. The call site binds them in this order.
                return "UPDATE Message SET inConversationUid = ? WHERE inConversationUid = ?";
            }
        };
        this.__preparedStmtOfDeleteMessage = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM Message where messageId = ?";
            }
        };
        this.__preparedStmtOfDeleteByConversation = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM Message WHERE inConversationUid = ?";
            }
        };
        this.__preparedStmtOfDeleteAllMessages = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "Delete from Message";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM Message";
            }
        };
    }

    /**
     * Inserts one message and returns the rowid SQLite reports for the insert. A message clashing
     * on a unique key replaces the stored row instead of failing, because of the adapter's OR
     * REPLACE.
     */
    @Override
    public Object insertMessage(final Message message, Continuation<? super Long> continuation) {
        // The true flag marks this work as transactional, so Room routes the Callable to its
        // transaction dispatcher before it opens its own transaction.
        return CoroutinesRoom.execute(this.db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // The transaction follows the begin, mark-successful, end pattern. endTransaction
                // in the finally commits only when setTransactionSuccessful was reached, so an
                // exception from the insert rolls the transaction back and propagates to the
                // caller's coroutine.
                MessageDaoImpl.this.db.beginTransaction();
                try {
                    // insertAndReturnId binds the message through the adapter's bind method, runs
                    // the insert and returns the rowid, which is boxed here as a Long.
                    Long valueOf = Long.valueOf(MessageDaoImpl.this.__insertionAdapterOfMessage.insertAndReturnId(message));
                    MessageDaoImpl.this.db.setTransactionSuccessful();
                    return valueOf;
                } finally {
                    MessageDaoImpl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts the whole list in one transaction and returns one rowid per element, in list order.
     * An empty list inserts nothing and returns an empty list.
     */
    @Override
    public Object insertMessages(final List<Message> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                MessageDaoImpl.this.db.beginTransaction();
                try {
                    // If any element fails, setTransactionSuccessful is skipped and endTransaction
                    // rolls back the elements already written. For example, a failure on the third
                    // of five messages leaves none of the five stored. Elements that clash on a
                    // unique key do not fail, since the adapter replaces them.
                    List<Long> ids = MessageDaoImpl.this.__insertionAdapterOfMessage.insertAndReturnIdsList(list);
                    MessageDaoImpl.this.db.setTransactionSuccessful();
                    return ids;
                } finally {
                    MessageDaoImpl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Applies the update adapter to each element inside one transaction. The affected-row total is
     * dropped and Unit is returned, so elements whose messageId matches no row pass without
     * notice.
     */
    @Override
    public Object updateMessages(final List<Message> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                MessageDaoImpl.this.db.beginTransaction();
                try {
                    // handleMultiple runs the update once per element in list order and sums the
                    // affected rows. An empty list runs nothing.
                    MessageDaoImpl.this.__updateAdapterOfMessage.handleMultiple(list);
                    MessageDaoImpl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes the row matching the message's messageId and returns how many rows the delete
     * removed. The result is 0 when no row has that id, including when the id is null.
     */
    @Override
    public Object deleteMessage(final Message message, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                MessageDaoImpl.this.db.beginTransaction();
                try {
                    int count = MessageDaoImpl.this.__deletionAdapterOfMessage.handle(message);
                    MessageDaoImpl.this.db.setTransactionSuccessful();
                    return Integer.valueOf(count);
                } finally {
                    MessageDaoImpl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Moves every message from one conversation uid to another with a single UPDATE. For example,
     * calling it with 5 and 9 rewrites each row whose inConversationUid is 5 to 9 and leaves rows
     * of other conversations alone. If no row has the old uid, nothing changes.
     */
    @Override
    public Object updateInConversation(final long oldConversationUid, final long newConversationUid, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquiring the shared statement hands this call the compiled UPDATE. The outer
                // finally returns it with release so the next caller can reuse it, whether the
                // update succeeds or throws.
                SupportSQLiteStatement statement = MessageDaoImpl.this.__preparedStmtOfUpdateInConversation.acquire();
                // The bind order follows the SQL, not the parameter list. Slot 1 is the SET value,
                // so it takes the new uid, and slot 2 in the WHERE clause takes the old one.
                // Swapping them would move rows in the opposite direction.
                statement.bindLong(1, newConversationUid);
                statement.bindLong(2, oldConversationUid);
                try {
                    // The transaction is opened inside the try that releases the statement. As a
                    // result, endTransaction runs before release, and the statement is given back
                    // only after the commit or rollback has finished.
                    MessageDaoImpl.this.db.beginTransaction();
                    try {
                        // executeUpdateDelete returns the number of rows moved, which this method
                        // discards.
                        statement.executeUpdateDelete();
                        MessageDaoImpl.this.db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        MessageDaoImpl.this.db.endTransaction();
                    }
                } finally {
                    MessageDaoImpl.this.__preparedStmtOfUpdateInConversation.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Deletes the message with the given id and returns Unit rather than a count. It follows the
     * same steps as updateInConversation: acquire, bind, execute inside a transaction, then
     * release in a finally.
     */
    @Override
    public Object deleteById(final String messageId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = MessageDaoImpl.this.__preparedStmtOfDeleteMessage.acquire();
                String id = messageId;
                // A null id binds NULL. Since messageId = NULL never matches in SQL, a null
                // argument deletes nothing and throws nothing.
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, id);
                }
                try {
                    MessageDaoImpl.this.db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        MessageDaoImpl.this.db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        MessageDaoImpl.this.db.endTransaction();
                    }
                } finally {
                    MessageDaoImpl.this.__preparedStmtOfDeleteMessage.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Deletes every message in one conversation and, unlike deleteById, returns a count. For
     * example, it returns 12 for a conversation holding twelve messages, or 0 when it holds none.
     */
    @Override
    public Object deleteByConversation(final long conversationUid, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                SupportSQLiteStatement statement = MessageDaoImpl.this.__preparedStmtOfDeleteByConversation.acquire();
                statement.bindLong(1, conversationUid);
                try {
                    MessageDaoImpl.this.db.beginTransaction();
                    try {
                        // executeUpdateDelete reports the rows removed by this statement alone.
                        // That number becomes the return value once the transaction is marked
                        // successful and committed.
                        Integer valueOf = Integer.valueOf(statement.executeUpdateDelete());
                        MessageDaoImpl.this.db.setTransactionSuccessful();
                        return valueOf;
                    } finally {
                        MessageDaoImpl.this.db.endTransaction();
                    }
                } finally {
                    MessageDaoImpl.this.__preparedStmtOfDeleteByConversation.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Empties the Message table through the DELETE FROM Message shared statement. Rows in other
     * tables that refer to messages are not touched by this call.
     */
    @Override
    public Object deleteAllMessages(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = MessageDaoImpl.this.__preparedStmtOfDeleteAll.acquire();
                try {
                    MessageDaoImpl.this.db.beginTransaction();
                    try {
                        // The count of removed rows is discarded and Unit is returned.
                        statement.executeUpdateDelete();
                        MessageDaoImpl.this.db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        MessageDaoImpl.this.db.endTransaction();
                    }
                } finally {
                    MessageDaoImpl.this.__preparedStmtOfDeleteAll.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Returns a LiveData list with one ConversationDetails per message of the given conversation
     * whose body contains the text, newest first. The work runs in the Callable passed to the
     * invalidation tracker. The query reruns and a fresh list is delivered whenever any of the
     * seven listed tables changes, because the result draws on all of them.
     */
    @Override
    public LiveData<List<ConversationDetails>> searchInConversation(String text, long conversationUid) {
        // The pattern '%' || ? || '%' wraps the text so it matches anywhere in the body: "lo"
        // becomes '%lo%' and matches "hello". A null text makes the whole pattern NULL, so no row
        // matches, and a % or _ inside the text keeps its LIKE meaning. The correlated subquery
        // counts unread messages of the joined conversation. When no Conversation row matches,
        // C.uid is NULL and the count is 0.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT * , (SELECT count(*) FROM Message WHERE NOT isRead AND inConversationUid = C.uid) \n            AS unreadMessageCount  FROM Message AS M\n        LEFT JOIN Conversation C ON C.uid = M.inConversationUid \n        WHERE M.body LIKE ('%' || ? || '%') AND M.inConversationUid = ? ORDER BY M.dateTime DESC\n    ", 2);
        if (text == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, text);
        }
        query.bindLong(2, conversationUid);
        // The arguments are the observed table names, true to run the Callable on Room's
        // transaction executor since it opens a transaction itself, and the Callable that builds
        // the list.
        return this.db.getInvalidationTracker().createLiveData(new String[]{"Group", "User", "Message", "Attachment", "Location", "SystemMessage", "Conversation"}, true, new Callable<List<ConversationDetails>>() {
            @Override
            public List<ConversationDetails> call() throws Exception {
                // One transaction spans the main query and every relation load, so the message
                // rows and the related rows are all read from the same database state.
                MessageDaoImpl.this.db.beginTransaction();
                try {
                    // The cursor is walked twice, once to collect keys and once to build results,
                    // so it is rewound in between rather than reopened.
                    Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, true, null);
                    try {
                        // Column positions are looked up by name once, before the loops.
                        // getColumnIndexOrThrow throws if the SELECT * result lacks one of these
                        // names, for example after a column is renamed.
                        int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                        int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                        int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                        int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                        int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                        int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                        int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                        int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                        int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                        int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                        // uid and the columns after it come from the joined Conversation row. They
                        // are all NULL when the join finds no conversation for the message.
                        int indexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
                        int indexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(cursor, "targetGroupUid");
                        int indexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "targetUserUid");
                        int indexOfIsGroup = CursorUtil.getColumnIndexOrThrow(cursor, "isGroup");
                        int indexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(cursor, "isDeletedByUser");
                        int indexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "deletionDateTime");
                        int indexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(cursor, "isArchivedByUser");
                        int indexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "archiveDateTime");
                        // unreadMessageCount is the alias given to the subquery, so it is found by
                        // name like a stored column.
                        int indexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(cursor, "unreadMessageCount");
                        // Key maps for the relation loaders. Each key goes in with a null value
                        // during the first pass and receives its row, if one exists, in the
                        // matching load call. A key seen on several cursor rows is stored once, so
                        // each related row is fetched once.
                        LongSparseArray<Group> groups = new LongSparseArray<>();
                        LongSparseArray<User> targetUsers = new LongSparseArray<>();
                        ArrayMap<String, Message> replyMessages = new ArrayMap<>();
                        ArrayMap<String, Attachment> attachments = new ArrayMap<>();
                        ArrayMap<String, Location> locations = new ArrayMap<>();
                        ArrayMap<String, SystemMessage> systemMessages = new ArrayMap<>();
                        LongSparseArray<User> senders = new LongSparseArray<>();
                        // First pass: read only the key columns of each row and record them. No
                        // result objects are built yet.
                        while (cursor.moveToNext()) {
                            // Only non-null keys are recorded. A message with no matching
                            // conversation has NULL targetGroupUid and targetUserUid, so it adds
                            // nothing to those two maps.
                            Long targetGroupUid = cursor.isNull(indexOfTargetGroupUid) ? null : Long.valueOf(cursor.getLong(indexOfTargetGroupUid));
                            if (targetGroupUid != null) {
                                groups.put(targetGroupUid.longValue(), null);
                            }
                            Long targetUserUid = cursor.isNull(indexOfTargetUserUid) ? null : Long.valueOf(cursor.getLong(indexOfTargetUserUid));
                            if (targetUserUid != null) {
                                targetUsers.put(targetUserUid.longValue(), null);
                            }
                            // The reply key is the id of the message this row replies to. It is
                            // NULL when the message is not a reply, and such rows add nothing to
                            // the reply map.
                            String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                            if (replyKey != null) {
                                replyMessages.put(replyKey, null);
                            }
                            // Attachments, locations and system messages are all keyed by this
                            // row's own messageId, because their loaders match it against an
                            // inMessageId column. The reply map, by contrast, is keyed by the
                            // row's replyMessageId.
                            String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (attachmentKey != null) {
                                attachments.put(attachmentKey, null);
                            }
                            String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (locationKey != null) {
                                locations.put(locationKey, null);
                            }
                            String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (systemMessageKey != null) {
                                systemMessages.put(systemMessageKey, null);
                            }
                            // Sender uids are collected the same way, skipping NULL columns.
                            Long senderUserUid = cursor.isNull(indexOfSenderUserUid) ? null : Long.valueOf(cursor.getLong(indexOfSenderUserUid));
                            if (senderUserUid != null) {
                                senders.put(senderUserUid.longValue(), null);
                            }
                        }
                        // Rewinds to before the first row so that the second loop's moveToNext
                        // lands on the first row again.
                        cursor.moveToPosition(-1);
                        // Each loader fills its map in place, with one IN query per map, or
                        // batches of at most 999 keys for larger maps. Keys with no matching row
                        // keep a null value, which becomes a null field in the results.
                        MessageDaoImpl.this.loadGroupsByIds(groups);
                        MessageDaoImpl.this.loadUsersByIds(targetUsers);
                        // Reply messages are loaded as plain Message rows. Their own replies,
                        // attachments and senders are not loaded.
                        MessageDaoImpl.this.loadMessagesByIds(replyMessages);
                        MessageDaoImpl.this.loadAttachmentsByIds(attachments);
                        MessageDaoImpl.this.loadLocationsByIds(locations);
                        MessageDaoImpl.this.loadSystemMessagesByIds(systemMessages);
                        // Senders go through the same User loader as target users but in their own
                        // map. The two lookups stay separate, and a uid present in both is queried
                        // once per map.
                        MessageDaoImpl.this.loadUsersByIds(senders);
                        // Presized to the row count. The second pass adds exactly one
                        // ConversationDetails per cursor row.
                        List<ConversationDetails> list = new ArrayList<>(cursor.getCount());
                        // Second pass over the same rows, now that every map holds its loaded
                        // values.
                        while (cursor.moveToNext()) {
                            // Read from the correlated subquery's alias. It is 0 for a message
                            // whose conversation row is missing.
                            int unreadMessageCount = cursor.getInt(indexOfUnreadMessageCount);
                            MessageDetails messageDetails;
                            // The MessageDetails is null only when all ten message columns are
                            // NULL. Otherwise a Message is built from the row.
                            if (cursor.isNull(indexOfMessageId) && cursor.isNull(indexOfInConversationUid) && cursor.isNull(indexOfDateTime) && cursor.isNull(indexOfBody) && cursor.isNull(indexOfState) && cursor.isNull(indexOfReplyMessageId) && cursor.isNull(indexOfIsIncoming) && cursor.isNull(indexOfIsRead) && cursor.isNull(indexOfSenderUserUid) && cursor.isNull(indexOfIsSms)) {
                                messageDetails = null;
                            } else {
                                // Builds the Message in the same ten-column order the adapters
                                // bind. inConversationUid, state and senderUserUid are read as
                                // primitives without a null branch, as are the three boolean
                                // flags.
                                Message message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                                String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                                // A reply id that names no stored message yields a null reply,
                                // because its loader left that key's value null.
                                Message replyMessage = replyKey != null ? replyMessages.get(replyKey) : null;
                                String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                                Attachment attachment = attachmentKey != null ? attachments.get(attachmentKey) : null;
                                String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                                Location location = locationKey != null ? locations.get(locationKey) : null;
                                String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                                SystemMessage systemMessage = systemMessageKey != null ? systemMessages.get(systemMessageKey) : null;
                                Long senderUserUid = cursor.isNull(indexOfSenderUserUid) ? null : Long.valueOf(cursor.getLong(indexOfSenderUserUid));
                                User sender = senderUserUid != null ? senders.get(senderUserUid.longValue()) : null;
                                messageDetails = new MessageDetails(message, replyMessage, attachment, location, systemMessage, sender);
                            }
                            Conversation conversation;
                            // The Conversation is null when every conversation column is NULL. The
                            // LEFT JOIN returns exactly that when the message's inConversationUid
                            // matches no Conversation uid.
                            if (cursor.isNull(indexOfUid) && cursor.isNull(indexOfTargetGroupUid) && cursor.isNull(indexOfTargetUserUid) && cursor.isNull(indexOfIsGroup) && cursor.isNull(indexOfIsDeletedByUser) && cursor.isNull(indexOfDeletionDateTime) && cursor.isNull(indexOfIsArchivedByUser) && cursor.isNull(indexOfArchiveDateTime)) {
                                conversation = null;
                            } else {
                                // Built from the joined columns in declaration order: uid, the two
                                // target uids, the deleted flag, the deletion date through the
                                // converter, the archived flag, and the archive date through the
                                // converter.
                                conversation = new Conversation(cursor.getLong(indexOfUid), cursor.getLong(indexOfTargetGroupUid), cursor.getLong(indexOfTargetUserUid), cursor.getInt(indexOfIsGroup) != 0, cursor.getInt(indexOfIsDeletedByUser) != 0, MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDeletionDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDeletionDateTime))), cursor.getInt(indexOfIsArchivedByUser) != 0, MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfArchiveDateTime) ? null : Long.valueOf(cursor.getLong(indexOfArchiveDateTime))));
                            }
                            // Group and target user come from the maps filled above, keyed by the
                            // conversation's targetGroupUid and targetUserUid. A NULL key gives
                            // null without a map lookup, as does a key whose row was not found.
                            Long groupUid = cursor.isNull(indexOfTargetGroupUid) ? null : Long.valueOf(cursor.getLong(indexOfTargetGroupUid));
                            Group group = groupUid != null ? groups.get(groupUid.longValue()) : null;
                            Long userUid = cursor.isNull(indexOfTargetUserUid) ? null : Long.valueOf(cursor.getLong(indexOfTargetUserUid));
                            User user = userUid != null ? targetUsers.get(userUid.longValue()) : null;
                            // The third constructor argument is passed null, and the target user
                            // is attached afterwards through setUser.
                            ConversationDetails conversationDetails = new ConversationDetails(conversation, group, null, messageDetails, unreadMessageCount);
                            conversationDetails.setUser(user);
                            // Appended in cursor order, which is the query's dateTime DESC order.
                            list.add(conversationDetails);
                        }
                        // Marks the read-only transaction successful once the list is complete. If
                        // anything above throws, endTransaction ends it without that mark and the
                        // exception propagates out of call.
                        MessageDaoImpl.this.db.setTransactionSuccessful();
                        return list;
                    } finally {
                        // The cursor is closed in the inner finally, before endTransaction in the
                        // outer one. The query itself is not released here, since later reruns
                        // need it.
                        cursor.close();
                    }
                } finally {
                    MessageDaoImpl.this.db.endTransaction();
                }
            }

            // The same query object serves every rerun of the LiveData, so it cannot be released
            // after one call. It is released only when this Callable is finalized by the garbage
            // collector.
            @Override
            public void finalize() {
                query.release();
            }
        });
    }

    /**
     * Counts every row of Message. The call is made with inTransaction false and opens no
     * transaction, since it only reads one value.
     */
    @Override
    public Object countMessages(Continuation<? super Integer> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("select count(*) from Message", 0);
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Integer num = null;
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                try {
                    // count(*) returns one row even for an empty table, so the result is 0 rather
                    // than null when there are no messages. num would stay null only for an empty
                    // cursor or a NULL value.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        num = Integer.valueOf(cursor.getInt(0));
                    }
                    return num;
                } finally {
                    cursor.close();
                    // Released right after the single run, unlike the LiveData queries, which keep
                    // theirs until finalization. Close and release both sit in the finally, so
                    // they run even when reading throws.
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Counts the messages of one conversation whose dateTime is at or after the given date,
     * inclusive. A null date binds NULL, and dateTime >= NULL is never true, so the count is then
     * 0. A non-null date is compared as the converter's timestamp.
     */
    @Override
    public Object countMessagesSince(long conversationUid, Date date, Continuation<? super Long> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM Message WHERE inConversationUid = ? AND dateTime >= ?", 2);
        query.bindLong(1, conversationUid);
        Long timestamp = this.dateConverter.toTimestamp(date);
        if (timestamp == null) {
            query.bindNull(2);
        } else {
            query.bindLong(2, timestamp.longValue());
        }
        // This read runs with inTransaction true and is wrapped in its own begin, mark-successful,
        // end transaction around the single count query.
        return CoroutinesRoom.execute(this.db, true, DBUtil.createCancellationSignal(), new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Long count = null;
                MessageDaoImpl.this.db.beginTransaction();
                try {
                    Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                    try {
                        // COUNT(*) yields one row, so count is a Long for any table contents. For
                        // example, it is 0 when nothing in the conversation is recent enough.
                        if (cursor.moveToFirst() && !cursor.isNull(0)) {
                            count = Long.valueOf(cursor.getLong(0));
                        }
                        MessageDaoImpl.this.db.setTransactionSuccessful();
                        return count;
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    MessageDaoImpl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * EXISTS returns 1 or 0, which becomes true or false. A null id binds NULL, matches nothing
     * and gives false. The Boolean would stay null only if no row came back.
     */
    @Override
    public Object existsById(String messageId, Continuation<? super Boolean> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT * FROM Message where messageId = ?)", 1);
        if (messageId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, messageId);
        }
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Boolean bool = null;
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                try {
                    if (cursor.moveToFirst()) {
                        // The EXISTS value is read as an int and compared with 0, so any nonzero
                        // result means true.
                        Integer valueOf = cursor.isNull(0) ? null : Integer.valueOf(cursor.getInt(0));
                        if (valueOf != null) {
                            bool = Boolean.valueOf(valueOf.intValue() != 0);
                        }
                    }
                    return bool;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns the message with the given id as a plain Message, with no relations loaded, or null
     * when no row matches. A null id binds NULL and so returns null.
     */
    @Override
    public Object getMessageById(String messageId, Continuation<? super Message> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Message where messageId = ?", 1);
        if (messageId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, messageId);
        }
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                Message message = null;
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                try {
                    int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                    int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                    int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                    int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                    int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                    int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                    int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                    // Only the first row, if any, becomes the result; any further matching rows
                    // are ignored.
                    if (cursor.moveToFirst()) {
                        message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                    }
                    return message;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getPendingMessages(long conversationUid, long dateTime, Continuation<? super List<Message>> continuation) {
        // AND binds tighter than OR in SQL, so the last test reads as state 1 in either direction,
        // or state 2 only for outgoing rows (isIncoming 0). For example, an incoming row in state
        // 2 is excluded, while an incoming row in state 1 is included. Only rows of the given
        // conversation at or before dateTime qualify. dateTime is bound as a raw long and compared
        // with the stored timestamp without the DateConverter.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Message where inConversationUid = ? and dateTime <= ? and (state == 1 or state == 2 and isIncoming = 0)", 2);
        query.bindLong(1, conversationUid);
        query.bindLong(2, dateTime);
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                try {
                    int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                    int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                    int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                    int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                    int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                    int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                    int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                    // Each row becomes a plain Message with no relations. A query with no match
                    // returns an empty list, not null.
                    List<Message> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0));
                    }
                    return list;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns the unread messages of one conversation at or before the given date, inclusive. A
     * null date binds NULL, and dateTime <= NULL never holds, so the result is then an empty list.
     */
    @Override
    public Object getUnreadMessagesBefore(long conversationUid, Date date, Continuation<? super List<Message>> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Message where inConversationUid = ? and isRead = 0 and dateTime <= ?", 2);
        query.bindLong(1, conversationUid);
        Long timestamp = this.dateConverter.toTimestamp(date);
        if (timestamp == null) {
            query.bindNull(2);
        } else {
            query.bindLong(2, timestamp.longValue());
        }
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                try {
                    int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                    int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                    int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                    int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                    int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                    int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                    int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                    List<Message> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0));
                    }
                    return list;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Same two-pass build as searchInConversation, but across every conversation. Only the body
     * filter remains, so matches from different conversations interleave by dateTime, newest
     * first. Each matching message is its own entry: a conversation with three matching messages
     * appears three times, each time with the same unread count.
     */
    @Override
    public LiveData<List<ConversationDetails>> searchConversations(String text) {
        // Text "ab" becomes the pattern '%ab%'. A null text makes the pattern NULL, and the
        // LiveData then delivers an empty list.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT * , (SELECT count(*) FROM Message WHERE NOT isRead AND inConversationUid = C.uid) \n            AS unreadMessageCount  FROM Message AS M\n        LEFT JOIN Conversation C ON C.uid = M.inConversationUid \n        WHERE M.body LIKE ('%' || ? || '%') ORDER BY M.dateTime DESC\n    ", 1);
        if (text == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, text);
        }
        // Observes the same seven tables as searchInConversation, since the result depends on
        // messages, conversations and every related table loaded below.
        return this.db.getInvalidationTracker().createLiveData(new String[]{"Group", "User", "Message", "Attachment", "Location", "SystemMessage", "Conversation"}, true, new Callable<List<ConversationDetails>>() {
            @Override
            public List<ConversationDetails> call() throws Exception {
                // One transaction covers the search query and the relation loads that follow it.
                MessageDaoImpl.this.db.beginTransaction();
                try {
                    Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, true, null);
                    try {
                        int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                        int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                        int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                        int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                        int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                        int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                        int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                        int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                        int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                        int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                        int indexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
                        int indexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(cursor, "targetGroupUid");
                        int indexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "targetUserUid");
                        int indexOfIsGroup = CursorUtil.getColumnIndexOrThrow(cursor, "isGroup");
                        int indexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(cursor, "isDeletedByUser");
                        int indexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "deletionDateTime");
                        int indexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(cursor, "isArchivedByUser");
                        int indexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "archiveDateTime");
                        int indexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(cursor, "unreadMessageCount");
                        LongSparseArray<Group> groups = new LongSparseArray<>();
                        LongSparseArray<User> targetUsers = new LongSparseArray<>();
                        ArrayMap<String, Message> replyMessages = new ArrayMap<>();
                        ArrayMap<String, Attachment> attachments = new ArrayMap<>();
                        ArrayMap<String, Location> locations = new ArrayMap<>();
                        ArrayMap<String, SystemMessage> systemMessages = new ArrayMap<>();
                        LongSparseArray<User> senders = new LongSparseArray<>();
                        // First pass: record the keys each loader needs, skipping NULL keys,
                        // before any related row is read.
                        while (cursor.moveToNext()) {
                            Long targetGroupUid = cursor.isNull(indexOfTargetGroupUid) ? null : Long.valueOf(cursor.getLong(indexOfTargetGroupUid));
                            if (targetGroupUid != null) {
                                groups.put(targetGroupUid.longValue(), null);
                            }
                            Long targetUserUid = cursor.isNull(indexOfTargetUserUid) ? null : Long.valueOf(cursor.getLong(indexOfTargetUserUid));
                            if (targetUserUid != null) {
                                targetUsers.put(targetUserUid.longValue(), null);
                            }
                            String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                            if (replyKey != null) {
                                replyMessages.put(replyKey, null);
                            }
                            String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (attachmentKey != null) {
                                attachments.put(attachmentKey, null);
                            }
                            String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (locationKey != null) {
                                locations.put(locationKey, null);
                            }
                            String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (systemMessageKey != null) {
                                systemMessages.put(systemMessageKey, null);
                            }
                            Long senderUserUid = cursor.isNull(indexOfSenderUserUid) ? null : Long.valueOf(cursor.getLong(indexOfSenderUserUid));
                            if (senderUserUid != null) {
                                senders.put(senderUserUid.longValue(), null);
                            }
                        }
                        // Rewind so the second pass starts again from the first row after the
                        // loaders have run.
                        cursor.moveToPosition(-1);
                        // The loaders fill the maps in place. Any key left without a row stays
                        // mapped to null.
                        MessageDaoImpl.this.loadGroupsByIds(groups);
                        MessageDaoImpl.this.loadUsersByIds(targetUsers);
                        MessageDaoImpl.this.loadMessagesByIds(replyMessages);
                        MessageDaoImpl.this.loadAttachmentsByIds(attachments);
                        MessageDaoImpl.this.loadLocationsByIds(locations);
                        MessageDaoImpl.this.loadSystemMessagesByIds(systemMessages);
                        MessageDaoImpl.this.loadUsersByIds(senders);
                        List<ConversationDetails> list = new ArrayList<>(cursor.getCount());
                        // Second pass: build one ConversationDetails per row from the cursor
                        // values and the filled maps.
                        while (cursor.moveToNext()) {
                            int unreadMessageCount = cursor.getInt(indexOfUnreadMessageCount);
                            MessageDetails messageDetails;
                            if (cursor.isNull(indexOfMessageId) && cursor.isNull(indexOfInConversationUid) && cursor.isNull(indexOfDateTime) && cursor.isNull(indexOfBody) && cursor.isNull(indexOfState) && cursor.isNull(indexOfReplyMessageId) && cursor.isNull(indexOfIsIncoming) && cursor.isNull(indexOfIsRead) && cursor.isNull(indexOfSenderUserUid) && cursor.isNull(indexOfIsSms)) {
                                messageDetails = null;
                            } else {
                                Message message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                                String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                                Message replyMessage = replyKey != null ? replyMessages.get(replyKey) : null;
                                String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                                Attachment attachment = attachmentKey != null ? attachments.get(attachmentKey) : null;
                                String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                                Location location = locationKey != null ? locations.get(locationKey) : null;
                                String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                                SystemMessage systemMessage = systemMessageKey != null ? systemMessages.get(systemMessageKey) : null;
                                Long senderUserUid = cursor.isNull(indexOfSenderUserUid) ? null : Long.valueOf(cursor.getLong(indexOfSenderUserUid));
                                User sender = senderUserUid != null ? senders.get(senderUserUid.longValue()) : null;
                                messageDetails = new MessageDetails(message, replyMessage, attachment, location, systemMessage, sender);
                            }
                            Conversation conversation;
                            // A conversation block that is entirely NULL means the LEFT JOIN found
                            // no Conversation for this message, so conversation, group and user
                            // all come out null.
                            if (cursor.isNull(indexOfUid) && cursor.isNull(indexOfTargetGroupUid) && cursor.isNull(indexOfTargetUserUid) && cursor.isNull(indexOfIsGroup) && cursor.isNull(indexOfIsDeletedByUser) && cursor.isNull(indexOfDeletionDateTime) && cursor.isNull(indexOfIsArchivedByUser) && cursor.isNull(indexOfArchiveDateTime)) {
                                conversation = null;
                            } else {
                                conversation = new Conversation(cursor.getLong(indexOfUid), cursor.getLong(indexOfTargetGroupUid), cursor.getLong(indexOfTargetUserUid), cursor.getInt(indexOfIsGroup) != 0, cursor.getInt(indexOfIsDeletedByUser) != 0, MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDeletionDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDeletionDateTime))), cursor.getInt(indexOfIsArchivedByUser) != 0, MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfArchiveDateTime) ? null : Long.valueOf(cursor.getLong(indexOfArchiveDateTime))));
                            }
                            Long groupUid = cursor.isNull(indexOfTargetGroupUid) ? null : Long.valueOf(cursor.getLong(indexOfTargetGroupUid));
                            Group group = groupUid != null ? groups.get(groupUid.longValue()) : null;
                            Long userUid = cursor.isNull(indexOfTargetUserUid) ? null : Long.valueOf(cursor.getLong(indexOfTargetUserUid));
                            User user = userUid != null ? targetUsers.get(userUid.longValue()) : null;
                            ConversationDetails conversationDetails = new ConversationDetails(conversation, group, null, messageDetails, unreadMessageCount);
                            conversationDetails.setUser(user);
                            list.add(conversationDetails);
                        }
                        MessageDaoImpl.this.db.setTransactionSuccessful();
                        return list;
                    } finally {
                        cursor.close();
                    }
                } finally {
                    MessageDaoImpl.this.db.endTransaction();
                }
            }

            @Override
            public void finalize() {
                // Released on finalization for the same reason as in searchInConversation: the
                // query outlives each run.
                query.release();
            }
        });
    }

    /**
     * Blocking variant that runs on the calling thread. It returns the MessageDetails for one id,
     * with its reply, attachment, location, system message and sender loaded, or null when no row
     * matches.
     */
    @Override
    public MessageDetails getMessageDetails(String messageId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Message where messageId = ?", 1);
        if (messageId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, messageId);
        }
        // Room's check that no suspending transaction is active on this thread. This blocking call
        // opens its own transaction and throws here if one is active.
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // The same two-pass scheme over the rows matching the id: gather keys, load them, then
            // build the result.
            Cursor cursor = DBUtil.query(this.db, query, true, null);
            try {
                int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                // The sender uses a LongSparseArray and the string-keyed relations use ArrayMaps,
                // matching the key types the loaders take.
                ArrayMap<String, Message> replyMessages = new ArrayMap<>();
                ArrayMap<String, Attachment> attachments = new ArrayMap<>();
                ArrayMap<String, Location> locations = new ArrayMap<>();
                ArrayMap<String, SystemMessage> systemMessages = new ArrayMap<>();
                LongSparseArray<User> users = new LongSparseArray<>();
                // First pass: collect the reply id, the message's own id for three relation maps,
                // and the sender uid.
                while (cursor.moveToNext()) {
                    String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                    if (replyKey != null) {
                        replyMessages.put(replyKey, null);
                    }
                    String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                    if (attachmentKey != null) {
                        attachments.put(attachmentKey, null);
                    }
                    String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                    if (locationKey != null) {
                        locations.put(locationKey, null);
                    }
                    String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                    if (systemMessageKey != null) {
                        systemMessages.put(systemMessageKey, null);
                    }
                    // Every row's sender uid goes into the user map. The column is read with
                    // getLong, the same call used for the lookup when the result is built.
                    users.put(cursor.getLong(indexOfSenderUserUid), null);
                }
                cursor.moveToPosition(-1);
                loadMessagesByIds(replyMessages);
                loadAttachmentsByIds(attachments);
                loadLocationsByIds(locations);
                loadSystemMessagesByIds(systemMessages);
                loadUsersByIds(users);
                MessageDetails messageDetails = null;
                // Only the first row, if any, becomes the result. With no matching row, the method
                // commits the empty read and returns null.
                if (cursor.moveToFirst()) {
                    Message message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                    String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                    Message replyMessage = replyKey != null ? replyMessages.get(replyKey) : null;
                    String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                    Attachment attachment = attachmentKey != null ? attachments.get(attachmentKey) : null;
                    String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                    Location location = locationKey != null ? locations.get(locationKey) : null;
                    String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                    // The sender is found by the same getLong value that was used as its key in
                    // the first pass. A sender uid with no User row gives a null sender.
                    messageDetails = new MessageDetails(message, replyMessage, attachment, location, systemMessageKey != null ? systemMessages.get(systemMessageKey) : null, users.get(cursor.getLong(indexOfSenderUserUid)));
                }
                this.db.setTransactionSuccessful();
                return messageDetails;
            } finally {
                cursor.close();
                // Released in the inner finally; the method's transaction is ended afterwards by
                // the outer finally.
                query.release();
            }
        } finally {
            this.db.endTransaction();
        }
    }

    /**
     * Finds the newest incoming message in a group conversation that has no SystemMessage
     * attached, or null if there is none.
     */
    @Override
    public Object getLatestIncomingGroupMessage(Continuation<? super Message> continuation) {
        // The grouped subquery counts SystemMessage rows per inMessageId, and S.count IS NULL
        // keeps messages with none. Group conversations are those whose targetGroupUid is neither
        // NULL nor 0. A message whose Conversation row is missing gets a NULL targetGroupUid and
        // is excluded. ORDER BY dateTime DESC LIMIT 1 keeps only the newest.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT * FROM Message\n        LEFT JOIN (SELECT inMessageId, COUNT(*) as count FROM SystemMessage GROUP BY inMessageId) S ON S.inMessageId = Message.messageId \n        LEFT JOIN Conversation ON Conversation.uid = Message.inConversationUid\n        WHERE (Conversation.targetGroupUid IS NOT NULL AND Conversation.targetGroupUid != 0) AND (S.count is NULL OR S.count = 0) AND isIncoming = 1\n        ORDER BY dateTime DESC LIMIT 1\n    ", 0);
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                Message message = null;
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                try {
                    // SELECT * also returns the joined count and conversation columns, but only
                    // the ten Message columns are looked up by name and used.
                    int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                    int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                    int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                    int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                    int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                    int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                    int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                    if (cursor.moveToFirst()) {
                        message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                    }
                    return message;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Counterpart of getLatestIncomingGroupMessage for one-to-one conversations. It returns the
     * newest incoming message without a SystemMessage in a conversation with no target group, or
     * null.
     */
    @Override
    public Object getLatestIncomingIndividualMessage(Continuation<? super Message> continuation) {
        // The group test is inverted: a targetGroupUid of NULL or 0 counts as individual. Because
        // of the LEFT JOIN, a message whose Conversation row is missing also has a NULL
        // targetGroupUid and so counts here.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT * FROM Message\n        LEFT JOIN (SELECT inMessageId, COUNT(*) as count FROM SystemMessage GROUP BY inMessageId) S ON S.inMessageId = Message.messageId \n        LEFT JOIN Conversation ON Conversation.uid = Message.inConversationUid\n        WHERE (Conversation.targetGroupUid IS NULL OR Conversation.targetGroupUid = 0) AND  (S.count is NULL OR S.count = 0) AND isIncoming = 1\n        ORDER BY dateTime DESC LIMIT 1\n    ", 0);
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                Message message = null;
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                try {
                    int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                    int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                    int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                    int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                    int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                    int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                    int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                    if (cursor.moveToFirst()) {
                        message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                    }
                    return message;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Like getLatestIncomingGroupMessage, but limited to groups whose serverName equals the
     * argument.
     */
    @Override
    public Object getLatestIncomingGroupMessageByServerName(String serverName, Continuation<? super Message> continuation) {
        // The extra LEFT JOIN on `Group` supplies serverName, and the equality test in WHERE drops
        // rows with no joined group. A null argument binds NULL, which equals nothing, so the
        // result is null. The table name is quoted because GROUP is an SQL keyword.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT * FROM Message\n        LEFT JOIN (SELECT inMessageId, COUNT(*) as count FROM SystemMessage GROUP BY inMessageId) S ON S.inMessageId = Message.messageId \n        LEFT JOIN Conversation ON Conversation.uid = Message.inConversationUid\n        LEFT JOIN `Group` G ON G.uid = Conversation.targetGroupUid\n        WHERE (Conversation.targetGroupUid IS NOT NULL AND Conversation.targetGroupUid != 0) AND G.serverName = ? AND (S.count is NULL OR S.count = 0) AND isIncoming = 1\n        ORDER BY dateTime DESC LIMIT 1\n    ", 1);
        if (serverName == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, serverName);
        }
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                Message message = null;
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                try {
                    int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                    int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                    int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                    int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                    int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                    int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                    int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                    if (cursor.moveToFirst()) {
                        message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                    }
                    return message;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * LiveData of all messages in one conversation, oldest first, each with its reply, attachment,
     * location, system message and sender. It observes five tables rather than seven, since no
     * conversation, group or target user is loaded.
     */
    @Override
    public LiveData<List<MessageDetails>> getConversationMessagesLive(long conversationUid) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Message where inConversationUid = ? order by dateTime", 1);
        query.bindLong(1, conversationUid);
        return this.db.getInvalidationTracker().createLiveData(new String[]{"Message", "Attachment", "Location", "SystemMessage", "User"}, true, new Callable<List<MessageDetails>>() {
            @Override
            public List<MessageDetails> call() throws Exception {
                // One transaction covers the message query and the five relation loads, so the
                // list is built from one database state.
                MessageDaoImpl.this.db.beginTransaction();
                try {
                    Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, true, null);
                    try {
                        int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                        int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                        int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                        int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                        int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                        int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                        int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                        int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                        int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                        int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                        ArrayMap<String, Message> replyMessages = new ArrayMap<>();
                        ArrayMap<String, Attachment> attachments = new ArrayMap<>();
                        ArrayMap<String, Location> locations = new ArrayMap<>();
                        ArrayMap<String, SystemMessage> systemMessages = new ArrayMap<>();
                        LongSparseArray<User> users = new LongSparseArray<>();
                        // First pass: collect reply ids, the row's own id for the three
                        // per-message tables, and each sender uid.
                        while (cursor.moveToNext()) {
                            String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                            if (replyKey != null) {
                                replyMessages.put(replyKey, null);
                            }
                            String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (attachmentKey != null) {
                                attachments.put(attachmentKey, null);
                            }
                            String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (locationKey != null) {
                                locations.put(locationKey, null);
                            }
                            String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (systemMessageKey != null) {
                                systemMessages.put(systemMessageKey, null);
                            }
                            // Sender uids are put for every row without a null check, because the
                            // column is read with getLong.
                            users.put(cursor.getLong(indexOfSenderUserUid), null);
                        }
                        // Rewinds so that the building loop revisits every row from the first.
                        cursor.moveToPosition(-1);
                        MessageDaoImpl.this.loadMessagesByIds(replyMessages);
                        MessageDaoImpl.this.loadAttachmentsByIds(attachments);
                        MessageDaoImpl.this.loadLocationsByIds(locations);
                        MessageDaoImpl.this.loadSystemMessagesByIds(systemMessages);
                        MessageDaoImpl.this.loadUsersByIds(users);
                        List<MessageDetails> list = new ArrayList<>(cursor.getCount());
                        // Second pass: each row gives one MessageDetails, in the query's ascending
                        // dateTime order.
                        while (cursor.moveToNext()) {
                            Message message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                            String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                            Message replyMessage = replyKey != null ? replyMessages.get(replyKey) : null;
                            String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            Attachment attachment = attachmentKey != null ? attachments.get(attachmentKey) : null;
                            String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            Location location = locationKey != null ? locations.get(locationKey) : null;
                            String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            SystemMessage systemMessage = systemMessageKey != null ? systemMessages.get(systemMessageKey) : null;
                            // A sender uid with no User row yields a null sender in that
                            // MessageDetails.
                            list.add(new MessageDetails(message, replyMessage, attachment, location, systemMessage, users.get(cursor.getLong(indexOfSenderUserUid))));
                        }
                        MessageDaoImpl.this.db.setTransactionSuccessful();
                        return list;
                    } finally {
                        cursor.close();
                    }
                } finally {
                    MessageDaoImpl.this.db.endTransaction();
                }
            }

            @Override
            public void finalize() {
                // Released on finalization, because the bound query is reused on every rerun of
                // this LiveData.
                query.release();
            }
        });
    }

    /**
     * LiveData of the newest limit messages in one conversation, newest first, with the same
     * relations as getConversationMessagesLive. For example, limit 20 gives at most the twenty
     * latest messages. Limit 0 gives an empty list, and a negative limit means no upper bound in
     * SQLite, so every message is returned.
     */
    @Override
    public LiveData<List<MessageDetails>> getConversationMessagesLimited(long conversationUid, long limit) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Message where inConversationUid = ? order by dateTime DESC LIMIT ?", 2);
        query.bindLong(1, conversationUid);
        // The limit is bound once here, so every rerun of this LiveData uses the same limit.
        query.bindLong(2, limit);
        // Observes the same five tables as getConversationMessagesLive. Each rerun reads the
        // current newest rows, so as messages arrive the window moves to the latest limit of them.
        return this.db.getInvalidationTracker().createLiveData(new String[]{"Message", "Attachment", "Location", "SystemMessage", "User"}, true, new Callable<List<MessageDetails>>() {
            @Override
            public List<MessageDetails> call() throws Exception {
                MessageDaoImpl.this.db.beginTransaction();
                try {
                    Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, true, null);
                    try {
                        int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                        int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                        int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                        int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                        int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                        int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                        int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                        int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                        int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                        int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                        ArrayMap<String, Message> replyMessages = new ArrayMap<>();
                        ArrayMap<String, Attachment> attachments = new ArrayMap<>();
                        ArrayMap<String, Location> locations = new ArrayMap<>();
                        ArrayMap<String, SystemMessage> systemMessages = new ArrayMap<>();
                        LongSparseArray<User> users = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                            if (replyKey != null) {
                                replyMessages.put(replyKey, null);
                            }
                            String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (attachmentKey != null) {
                                attachments.put(attachmentKey, null);
                            }
                            String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (locationKey != null) {
                                locations.put(locationKey, null);
                            }
                            String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (systemMessageKey != null) {
                                systemMessages.put(systemMessageKey, null);
                            }
                            users.put(cursor.getLong(indexOfSenderUserUid), null);
                        }
                        cursor.moveToPosition(-1);
                        MessageDaoImpl.this.loadMessagesByIds(replyMessages);
                        MessageDaoImpl.this.loadAttachmentsByIds(attachments);
                        MessageDaoImpl.this.loadLocationsByIds(locations);
                        MessageDaoImpl.this.loadSystemMessagesByIds(systemMessages);
                        MessageDaoImpl.this.loadUsersByIds(users);
                        List<MessageDetails> list = new ArrayList<>(cursor.getCount());
                        // Built in the query's descending order, so the first element is the
                        // newest message.
                        while (cursor.moveToNext()) {
                            Message message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                            String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                            Message replyMessage = replyKey != null ? replyMessages.get(replyKey) : null;
                            String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            Attachment attachment = attachmentKey != null ? attachments.get(attachmentKey) : null;
                            String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            Location location = locationKey != null ? locations.get(locationKey) : null;
                            String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            SystemMessage systemMessage = systemMessageKey != null ? systemMessages.get(systemMessageKey) : null;
                            list.add(new MessageDetails(message, replyMessage, attachment, location, systemMessage, users.get(cursor.getLong(indexOfSenderUserUid))));
                        }
                        MessageDaoImpl.this.db.setTransactionSuccessful();
                        return list;
                    } finally {
                        cursor.close();
                    }
                } finally {
                    MessageDaoImpl.this.db.endTransaction();
                }
            }

            @Override
            public void finalize() {
                query.release();
            }
        });
    }

    /**
     * LiveData of the number of unread messages across all conversations. It observes only the
     * Message table and runs with inTransaction false, since the Callable reads a single value and
     * opens no transaction.
     */
    @Override
    public LiveData<Integer> countUnread() {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select count(*) as count from Message where isRead = 0", 0);
        return this.db.getInvalidationTracker().createLiveData(new String[]{"Message"}, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Integer num = null;
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                try {
                    // count(*) gives one row even when nothing is unread, so the LiveData delivers
                    // 0 rather than null in that case.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        num = Integer.valueOf(cursor.getInt(0));
                    }
                    return num;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                // The query stays bound for reruns and is released only when this Callable is
                // finalized.
                query.release();
            }
        });
    }

    /**
     * Counts unread messages sent by one user across every conversation; the result is 0 when the
     * user has none.
     */
    @Override
    public Object countUnreadFromSender(long senderUserUid, Continuation<? super Integer> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select count(*) as count from Message where senderUserUid = ? AND isRead = 0", 1);
        query.bindLong(1, senderUserUid);
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Integer num = null;
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, false, null);
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        num = Integer.valueOf(cursor.getInt(0));
                    }
                    return num;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns every message that has at least one Attachment row, with its relations loaded. The
     * order is whatever SQLite returns, since the query has no ORDER BY.
     */
    @Override
    public Object getMessagesWithAttachments(Continuation<? super List<MessageDetails>> continuation) {
        // The subquery counts attachments per inMessageId. A message with none gets a NULL count
        // from the LEFT JOIN, and NULL != 0 is not true, so WHERE A.count != 0 keeps only messages
        // with one or more attachments.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT * FROM Message\n        LEFT JOIN (SELECT inMessageId, COUNT(*) as count FROM Attachment GROUP BY inMessageId) A ON A.inMessageId = Message.messageId \n        WHERE A.count != 0 \n    ", 0);
        // Run with inTransaction false, matching the absence of a transaction in the Callable.
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<List<MessageDetails>>() {
            @Override
            public List<MessageDetails> call() throws Exception {
                // No transaction wraps this method: the main query and each loader query below run
                // as separate statements.
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, true, null);
                try {
                    int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                    int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                    int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                    int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                    int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                    int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                    int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                    ArrayMap<String, Message> replyMessages = new ArrayMap<>();
                    ArrayMap<String, Attachment> attachments = new ArrayMap<>();
                    ArrayMap<String, Location> locations = new ArrayMap<>();
                    ArrayMap<String, SystemMessage> systemMessages = new ArrayMap<>();
                    LongSparseArray<User> users = new LongSparseArray<>();
                    // First pass: gather the relation keys as in the other MessageDetails readers.
                    while (cursor.moveToNext()) {
                        String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                        if (replyKey != null) {
                            replyMessages.put(replyKey, null);
                        }
                        String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                        if (attachmentKey != null) {
                            attachments.put(attachmentKey, null);
                        }
                        String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                        if (locationKey != null) {
                            locations.put(locationKey, null);
                        }
                        String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                        if (systemMessageKey != null) {
                            systemMessages.put(systemMessageKey, null);
                        }
                        users.put(cursor.getLong(indexOfSenderUserUid), null);
                    }
                    cursor.moveToPosition(-1);
                    MessageDaoImpl.this.loadMessagesByIds(replyMessages);
                    // Each message here has at least one Attachment row, so its attachment key
                    // finds a row. The map holds one Attachment per message.
                    MessageDaoImpl.this.loadAttachmentsByIds(attachments);
                    MessageDaoImpl.this.loadLocationsByIds(locations);
                    MessageDaoImpl.this.loadSystemMessagesByIds(systemMessages);
                    MessageDaoImpl.this.loadUsersByIds(users);
                    List<MessageDetails> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        Message message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                        String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                        Message replyMessage = replyKey != null ? replyMessages.get(replyKey) : null;
                        String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                        Attachment attachment = attachmentKey != null ? attachments.get(attachmentKey) : null;
                        String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                        Location location = locationKey != null ? locations.get(locationKey) : null;
                        String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                        list.add(new MessageDetails(message, replyMessage, attachment, location, systemMessageKey != null ? systemMessages.get(systemMessageKey) : null, users.get(cursor.getLong(indexOfSenderUserUid))));
                    }
                    // Returned with no transaction to mark, since none was opened.
                    return list;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns one page of a conversation's messages, newest first, with relations. OFFSET skips
     * the newest rows: limit 20 with offset 40 returns the 41st to 60th newest messages. An offset
     * past the end returns an empty list.
     */
    @Override
    public Object getMessagesPage(long conversationUid, long limit, long offset, Continuation<? super List<MessageDetails>> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Message where inConversationUid = ? order by dateTime DESC LIMIT ? OFFSET ?", 3);
        query.bindLong(1, conversationUid);
        query.bindLong(2, limit);
        query.bindLong(3, offset);
        // Run with inTransaction true. The method opens its own transaction around the query and
        // the loaders.
        return CoroutinesRoom.execute(this.db, true, DBUtil.createCancellationSignal(), new Callable<List<MessageDetails>>() {
            @Override
            public List<MessageDetails> call() throws Exception {
                MessageDaoImpl.this.db.beginTransaction();
                try {
                    Cursor cursor = DBUtil.query(MessageDaoImpl.this.db, query, true, null);
                    try {
                        int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                        int indexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(cursor, "inConversationUid");
                        int indexOfDateTime = CursorUtil.getColumnIndexOrThrow(cursor, "dateTime");
                        int indexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
                        int indexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                        int indexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "replyMessageId");
                        int indexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(cursor, "isIncoming");
                        int indexOfIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                        int indexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(cursor, "senderUserUid");
                        int indexOfIsSms = CursorUtil.getColumnIndexOrThrow(cursor, "isSms");
                        ArrayMap<String, Message> replyMessages = new ArrayMap<>();
                        ArrayMap<String, Attachment> attachments = new ArrayMap<>();
                        ArrayMap<String, Location> locations = new ArrayMap<>();
                        ArrayMap<String, SystemMessage> systemMessages = new ArrayMap<>();
                        LongSparseArray<User> users = new LongSparseArray<>();
                        // First pass over the page's rows only, so the loaders fetch just this
                        // page's related rows.
                        while (cursor.moveToNext()) {
                            String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                            if (replyKey != null) {
                                replyMessages.put(replyKey, null);
                            }
                            String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (attachmentKey != null) {
                                attachments.put(attachmentKey, null);
                            }
                            String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (locationKey != null) {
                                locations.put(locationKey, null);
                            }
                            String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            if (systemMessageKey != null) {
                                systemMessages.put(systemMessageKey, null);
                            }
                            users.put(cursor.getLong(indexOfSenderUserUid), null);
                        }
                        cursor.moveToPosition(-1);
                        MessageDaoImpl.this.loadMessagesByIds(replyMessages);
                        MessageDaoImpl.this.loadAttachmentsByIds(attachments);
                        MessageDaoImpl.this.loadLocationsByIds(locations);
                        MessageDaoImpl.this.loadSystemMessagesByIds(systemMessages);
                        MessageDaoImpl.this.loadUsersByIds(users);
                        List<MessageDetails> list = new ArrayList<>(cursor.getCount());
                        // Second pass builds one MessageDetails per row of the page, in
                        // newest-first order.
                        while (cursor.moveToNext()) {
                            Message message = new Message(cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId), cursor.getLong(indexOfInConversationUid), MessageDaoImpl.this.dateConverter.toDate(cursor.isNull(indexOfDateTime) ? null : Long.valueOf(cursor.getLong(indexOfDateTime))), cursor.isNull(indexOfBody) ? null : cursor.getString(indexOfBody), cursor.getInt(indexOfState), cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId), cursor.getInt(indexOfIsIncoming) != 0, cursor.getInt(indexOfIsRead) != 0, cursor.getLong(indexOfSenderUserUid), cursor.getInt(indexOfIsSms) != 0);
                            String replyKey = cursor.isNull(indexOfReplyMessageId) ? null : cursor.getString(indexOfReplyMessageId);
                            Message replyMessage = replyKey != null ? replyMessages.get(replyKey) : null;
                            String attachmentKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            Attachment attachment = attachmentKey != null ? attachments.get(attachmentKey) : null;
                            String locationKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            Location location = locationKey != null ? locations.get(locationKey) : null;
                            String systemMessageKey = cursor.isNull(indexOfMessageId) ? null : cursor.getString(indexOfMessageId);
                            list.add(new MessageDetails(message, replyMessage, attachment, location, systemMessageKey != null ? systemMessages.get(systemMessageKey) : null, users.get(cursor.getLong(indexOfSenderUserUid))));
                        }
                        MessageDaoImpl.this.db.setTransactionSuccessful();
                        return list;
                    } finally {
                        cursor.close();
                        // The query is released in the inner finally, before endTransaction runs
                        // in the outer one, since this query is used only once.
                        query.release();
                    }
                } finally {
                    MessageDaoImpl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Wraps loadAttachmentsByIds to return Unit, the return type RelationUtil's batch callback
     * takes, so each batch can be passed back into the loader.
     */
    public final Unit loadAttachmentsUnit(ArrayMap<String, Attachment> arrayMap) {
        loadAttachmentsByIds(arrayMap);
        return Unit.INSTANCE;
    }

    // Fills the map's values with the rows whose key is in the map; very large maps are fetched in batches.
    public final void loadAttachmentsByIds(final ArrayMap<String, Attachment> arrayMap) {
        Set<String> keySet = arrayMap.keySet();
        if (keySet.isEmpty()) {
            return;
        }
        // Above 999 keys, RelationUtil splits the map into chunks of at most 999 and calls back
        // into this loader for each one, so every IN list stays within 999 bound parameters. For
        // example, 2,500 keys are fetched as 999, 999 and 502.
        if (arrayMap.size() > 999) {
            RelationUtil.recursiveFetchArrayMap(arrayMap, false, map -> loadAttachmentsUnit(map));
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // The positional reads below rely on this column order: index 0 is inMessageId and index 5
        // is attachmentType. Reordering this list means changing those indices too.
        builder.append("SELECT `inMessageId`,`id`,`size`,`name`,`fileType`,`attachmentType` FROM `Attachment` WHERE `inMessageId` IN (");
        int size = keySet.size();
        // One placeholder per key, comma separated, so the query's argument count equals size.
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        int argIndex = 1;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size);
        // Placeholders are numbered from 1 in key-set iteration order, which does not matter to
        // IN. A null key binds NULL, which matches no row.
        for (String id : keySet) {
            if (id == null) {
                query.bindNull(argIndex);
            } else {
                query.bindString(argIndex, id);
            }
            argIndex++;
        }
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            // getColumnIndex returns -1 when the column is absent rather than throwing. The loader
            // then returns with every value still null, and the finally closes the cursor.
            int keyIndex = CursorUtil.getColumnIndex(cursor, "inMessageId");
            if (keyIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                String key = cursor.isNull(keyIndex) ? null : cursor.getString(keyIndex);
                // Rows whose key was not asked for are skipped. When several attachments share one
                // inMessageId, each put replaces the previous one, so the map ends with whichever
                // row the cursor returned last for that key.
                if (key != null && arrayMap.containsKey(key)) {
                    // Attachment fields are read by position in SELECT order: inMessageId and id
                    // as nullable text, size as long, name and fileType as nullable text, and
                    // attachmentType as int.
                    arrayMap.put(key, new Attachment(cursor.isNull(0) ? null : cursor.getString(0), cursor.isNull(1) ? null : cursor.getString(1), cursor.getLong(2), cursor.isNull(3) ? null : cursor.getString(3), cursor.isNull(4) ? null : cursor.getString(4), cursor.getInt(5)));
                }
            }
        } finally {
            // The cursor is closed in every case, including the early return when the key column
            // is missing.
            cursor.close();
        }
    }

    /**
     * Returns Unit after loading, so RelationUtil's long-keyed batch callback can call
     * loadGroupsByIds for each chunk.
     */
    public final Unit loadGroupsUnit(LongSparseArray<Group> longSparseArray) {
        loadGroupsByIds(longSparseArray);
        return Unit.INSTANCE;
    }

    /**
     * Fills a LongSparseArray of groups keyed by uid. It uses the same empty check, 999-key
     * batching and positional reads as the string-keyed loaders.
     */
    public final void loadGroupsByIds(final LongSparseArray<Group> longSparseArray) {
        // An empty array returns before any query is built, so callers with no keys cause no
        // database work.
        if (longSparseArray.isEmpty()) {
            return;
        }
        if (longSparseArray.size() > 999) {
            RelationUtil.recursiveFetchLongSparseArray(longSparseArray, false, map -> loadGroupsUnit(map));
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // Selected columns are listed in the order the positional Group constructor reads them
        // below.
        builder.append("SELECT `uid`,`id`,`name`,`serverName`,`isExternalPartyGroupChat`,`type` FROM `Group` WHERE `uid` IN (");
        int size = longSparseArray.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size);
        int argIndex = 1;
        // Keys are read by position with keyAt, so each key is bound once as a long, starting from
        // placeholder 1.
        for (int i = 0; i < longSparseArray.size(); i++) {
            query.bindLong(argIndex, longSparseArray.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            int keyIndex = CursorUtil.getColumnIndex(cursor, "uid");
            if (keyIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                // The key is read with getLong, so the uid column is treated as a number here.
                // containsKey filters out rows for uids that were not requested.
                long key = cursor.getLong(keyIndex);
                if (longSparseArray.containsKey(key)) {
                    // Group fields by SELECT position: uid as long; id, name and serverName as
                    // nullable text; isExternalPartyGroupChat as a nonzero-is-true flag; and type
                    // as int.
                    longSparseArray.put(key, new Group(cursor.getLong(0), cursor.isNull(1) ? null : cursor.getString(1), cursor.isNull(2) ? null : cursor.getString(2), cursor.isNull(3) ? null : cursor.getString(3), cursor.getInt(4) != 0, cursor.getInt(5)));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Unit-returning wrapper so RelationUtil can pass each batch of at most 999 keys to
     * loadLocationsByIds.
     */
    public final Unit loadLocationsUnit(ArrayMap<String, Location> arrayMap) {
        loadLocationsByIds(arrayMap);
        return Unit.INSTANCE;
    }

    /**
     * Fills locations keyed by the message id in their inMessageId column. Empty maps return at
     * once, and maps above 999 keys are batched.
     */
    public final void loadLocationsByIds(final ArrayMap<String, Location> arrayMap) {
        Set<String> keySet = arrayMap.keySet();
        if (keySet.isEmpty()) {
            return;
        }
        if (arrayMap.size() > 999) {
            RelationUtil.recursiveFetchArrayMap(arrayMap, false, map -> loadLocationsUnit(map));
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // Four columns, inMessageId first, in the order the positional reads below expect.
        builder.append("SELECT `inMessageId`,`isLive`,`latitude`,`longitude` FROM `Location` WHERE `inMessageId` IN (");
        int size = keySet.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        int argIndex = 1;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size);
        for (String id : keySet) {
            if (id == null) {
                query.bindNull(argIndex);
            } else {
                query.bindString(argIndex, id);
            }
            argIndex++;
        }
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            int keyIndex = CursorUtil.getColumnIndex(cursor, "inMessageId");
            if (keyIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                String key = cursor.isNull(keyIndex) ? null : cursor.getString(keyIndex);
                if (key != null && arrayMap.containsKey(key)) {
                    // All four Location columns are read as nullable strings in SELECT order,
                    // including isLive, latitude and longitude. As with attachments, a later row
                    // with the same inMessageId replaces an earlier one.
                    arrayMap.put(key, new Location(cursor.isNull(0) ? null : cursor.getString(0), cursor.isNull(1) ? null : cursor.getString(1), cursor.isNull(2) ? null : cursor.getString(2), cursor.isNull(3) ? null : cursor.getString(3)));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Unit-returning wrapper so RelationUtil can hand each batch of message ids back to
     * loadMessagesByIds.
     */
    public final Unit loadMessagesUnit(ArrayMap<String, Message> arrayMap) {
        loadMessagesByIds(arrayMap);
        return Unit.INSTANCE;
    }

    /**
     * Loads the messages that other rows reply to, keyed by messageId. A loaded Message carries
     * its own replyMessageId, but that reply is not loaded in turn, so reply lookups stop one
     * level deep.
     */
    public final void loadMessagesByIds(final ArrayMap<String, Message> arrayMap) {
        Set<String> keySet = arrayMap.keySet();
        if (keySet.isEmpty()) {
            return;
        }
        if (arrayMap.size() > 999) {
            RelationUtil.recursiveFetchArrayMap(arrayMap, false, map -> loadMessagesUnit(map));
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // Same ten columns and order as the insert adapter, so the positional reads below line up
        // with the Message constructor.
        builder.append("SELECT `messageId`,`inConversationUid`,`dateTime`,`body`,`state`,`replyMessageId`,`isIncoming`,`isRead`,`senderUserUid`,`isSms` FROM `Message` WHERE `messageId` IN (");
        int size = keySet.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        int argIndex = 1;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size);
        for (String id : keySet) {
            if (id == null) {
                query.bindNull(argIndex);
            } else {
                query.bindString(argIndex, id);
            }
            argIndex++;
        }
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            // Matched by messageId, the column the reply map's keys were taken from.
            int keyIndex = CursorUtil.getColumnIndex(cursor, "messageId");
            if (keyIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                // Declared fresh for each row and set from position 0 only when that column is
                // non-NULL.
                String messageId = null;
                String key = cursor.isNull(keyIndex) ? null : cursor.getString(keyIndex);
                if (key != null && arrayMap.containsKey(key)) {
                    if (!cursor.isNull(0)) {
                        messageId = cursor.getString(0);
                    }
                    long inConversationUid = cursor.getLong(1);
                    // The stored timestamp goes back through the converter; a NULL column passes
                    // null to toDate.
                    Date dateTime = this.dateConverter.toDate(cursor.isNull(2) ? null : Long.valueOf(cursor.getLong(2)));
                    String body = cursor.isNull(3) ? null : cursor.getString(3);
                    int state = cursor.getInt(4);
                    String replyMessageId = cursor.isNull(5) ? null : cursor.getString(5);
                    boolean isIncoming = cursor.getInt(6) != 0;
                    boolean isRead = cursor.getInt(7) != 0;
                    long senderUserUid = cursor.getLong(8);
                    // isSms is read inline from position 9 with the same nonzero-is-true rule as
                    // the other flags.
                    arrayMap.put(key, new Message(messageId, inConversationUid, dateTime, body, state, replyMessageId, isIncoming, isRead, senderUserUid, cursor.getInt(9) != 0));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Unit-returning wrapper for RelationUtil's batch callback over loadSystemMessagesByIds.
     */
    public final Unit loadSystemMessagesUnit(ArrayMap<String, SystemMessage> arrayMap) {
        loadSystemMessagesByIds(arrayMap);
        return Unit.INSTANCE;
    }

    /**
     * Fills one SystemMessage per message id, matched on its inMessageId column. It uses the same
     * empty return and 999-key batching as the other loaders.
     */
    public final void loadSystemMessagesByIds(final ArrayMap<String, SystemMessage> arrayMap) {
        Set<String> keySet = arrayMap.keySet();
        if (keySet.isEmpty()) {
            return;
        }
        if (arrayMap.size() > 999) {
            RelationUtil.recursiveFetchArrayMap(arrayMap, false, map -> loadSystemMessagesUnit(map));
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // Six columns in the positional order the SystemMessage constructor reads below.
        builder.append("SELECT `inMessageId`,`userInvolvedUid`,`type`,`usersInvolvedUid`,`oldDisplay`,`details` FROM `SystemMessage` WHERE `inMessageId` IN (");
        int size = keySet.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        int argIndex = 1;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size);
        for (String id : keySet) {
            if (id == null) {
                query.bindNull(argIndex);
            } else {
                query.bindString(argIndex, id);
            }
            argIndex++;
        }
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            int keyIndex = CursorUtil.getColumnIndex(cursor, "inMessageId");
            if (keyIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                String inMessageId = null;
                String key = cursor.isNull(keyIndex) ? null : cursor.getString(keyIndex);
                // Skips rows with a NULL key or an inMessageId that was not asked for.
                if (key != null && arrayMap.containsKey(key)) {
                    if (!cursor.isNull(0)) {
                        inMessageId = cursor.getString(0);
                    }
                    // SystemMessage fields by position: inMessageId, userInvolvedUid as long, type
                    // as int, then three nullable text columns. When several system messages share
                    // one message id, each replaces the last, leaving the final row read.
                    arrayMap.put(key, new SystemMessage(inMessageId, cursor.getLong(1), cursor.getInt(2), cursor.isNull(3) ? null : cursor.getString(3), cursor.isNull(4) ? null : cursor.getString(4), cursor.isNull(5) ? null : cursor.getString(5)));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Unit-returning wrapper for RelationUtil's long-keyed batch callback over loadUsersByIds.
     */
    public final Unit loadUsersUnit(LongSparseArray<User> longSparseArray) {
        loadUsersByIds(longSparseArray);
        return Unit.INSTANCE;
    }

    /**
     * Fills users keyed by uid. It serves both target users and senders, each with its own map.
     * Empty arrays return at once, and arrays above 999 keys are batched.
     */
    public final void loadUsersByIds(final LongSparseArray<User> longSparseArray) {
        if (longSparseArray.isEmpty()) {
            return;
        }
        if (longSparseArray.size() > 999) {
            RelationUtil.recursiveFetchLongSparseArray(longSparseArray, false, map -> loadUsersUnit(map));
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // Six columns in the order the User constructor reads them by position.
        builder.append("SELECT `uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier` FROM `User` WHERE `uid` IN (");
        int size = longSparseArray.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size);
        int argIndex = 1;
        for (int i = 0; i < longSparseArray.size(); i++) {
            query.bindLong(argIndex, longSparseArray.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            int keyIndex = CursorUtil.getColumnIndex(cursor, "uid");
            if (keyIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                long key = cursor.getLong(keyIndex);
                if (longSparseArray.containsKey(key)) {
                    // User fields by SELECT position: uid as long, then id, serverName, firstName,
                    // lastName and externalIdentifier as nullable text.
                    longSparseArray.put(key, new User(cursor.getLong(0), cursor.isNull(1) ? null : cursor.getString(1), cursor.isNull(2) ? null : cursor.getString(2), cursor.isNull(3) ? null : cursor.getString(3), cursor.isNull(4) ? null : cursor.getString(4), cursor.isNull(5) ? null : cursor.getString(5)));
                }
            }
        } finally {
            cursor.close();
        }
    }
}
