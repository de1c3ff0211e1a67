/*
 * Maps the call_logs table to CallLog objects for the call history. The constructor builds one
 * INSERT OR REPLACE adapter and two DELETE statements once and keeps them for reuse, while each
 * read binds a fresh query and hands it to Room's invalidation tracker. Writes either go through
 * the insertion adapter or acquire, bind, execute and release a shared statement inside a
 * transaction. Reads turn each cursor row back into a CallLog, with the video flag stored as 0 or
 * 1.
 */
package unnamed;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welsanor.history.v2.model.CallLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for `call_logs`. getCallLogs is observed through the invalidation tracker; the writes
 * run on the calling thread, each in its own transaction.
 */
public final class CallsDao_Impl implements CallsDao {
    /**
     * Every statement and transaction runs on __db; the three statement fields keep their compiled
     * SQL between calls, which is why each acquire below is paired with a release.
     */
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<CallLog> __insertionAdapterOfCallLog;
    public final SharedSQLiteStatement __preparedStmtOfDeleteCallLogById;
    public final SharedSQLiteStatement __preparedStmtOfClearAllCallLogs;

    public CallsDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfCallLog = new EntityInsertionAdapter<CallLog>(roomDatabase) {
            @Override
            public String createQuery() {
                // OR REPLACE: when the new row collides with an existing one on a unique key,
                // SQLite deletes the old row and writes this one instead of failing the insert.
                return "INSERT OR REPLACE INTO `call_logs` (`id`,`owner`,`type`,`time`,`duration`,`name`,`number`,`video`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CallLog callLog) {
                // Positions 1 to 8 follow the column list above; every string getter must return
                // non-null, since bindString rejects null.
                statement.bindString(1, callLog.getId());
                statement.bindString(2, callLog.getOwner());
                statement.bindString(3, callLog.getType());
                statement.bindLong(4, callLog.getTime());
                statement.bindLong(5, callLog.getDuration());
                statement.bindString(6, callLog.getName());
                statement.bindString(7, callLog.getNumber());
                // True is stored as 1 and false as 0; the read turns any non-zero value back into
                // true.
                statement.bindLong(8, callLog.getVideo() ? 1 : 0);
            }
        };
        this.__preparedStmtOfDeleteCallLogById = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM call_logs WHERE id = ?";
            }
        };
        this.__preparedStmtOfClearAllCallLogs = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM call_logs WHERE owner = ?";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public LiveData<List<CallLog>> getCallLogs(String owner, int limit) {
        // Two placeholders, owner then limit: with limit 50, at most the 50 rows of that owner
        // with the largest time come back; in SQLite a negative limit means no upper bound.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM call_logs WHERE owner = ? ORDER BY time DESC LIMIT ?", 2);
        query.bindString(1, owner);
        query.bindLong(2, limit);
        // The query is kept for the LiveData's lifetime and re-run on every change of call_logs;
        // it is released when the LiveData is collected (finalize).
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"call_logs"}, false, new Callable<List<CallLog>>() {
            @Override
            public List<CallLog> call() throws Exception {
                // Runs on Room's query executor, not on the caller's thread, once at first
                // observation and again after each invalidation of call_logs; the false flag above
                // means it is not wrapped in a transaction.
                Cursor cursor = DBUtil.query(CallsDao_Impl.this.__db, query, false, null);
                try {
                    // Columns are looked up by name, so the mapping does not depend on the column
                    // order of SELECT *; a missing column throws instead of reading the wrong
                    // field.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int ownerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "owner");
                    int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                    int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
                    int durationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
                    int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    int numberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "number");
                    int videoIndex = CursorUtil.getColumnIndexOrThrow(cursor, "video");
                    // An owner with no rows yields an empty list, never null.
                    List<CallLog> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new CallLog(cursor.getString(idIndex), cursor.getString(ownerIndex),
                                cursor.getString(typeIndex), cursor.getLong(timeIndex), cursor.getInt(durationIndex),
                                cursor.getString(nameIndex), cursor.getString(numberIndex),
                                cursor.getInt(videoIndex) != 0));
                    }
                    return list;
                } finally {
                    // Closed in finally, so an exception while mapping a row does not leave the
                    // cursor open.
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public void insertLog(CallLog log) {
        // Refuses to run inside a suspending (coroutine) Room transaction, where this blocking
        // write is not allowed.
        this.__db.assertNotSuspendingTransaction();
        // The commit needs setTransactionSuccessful to be reached; if insert throws, it is skipped
        // and endTransaction rolls back.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfCallLog.insert(log);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteCallLogById(String callId) {
        this.__db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in the outer finally, so the shared
        // statement is returned for reuse even when the delete throws.
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteCallLogById.acquire();
        statement.bindString(1, callId);
        try {
            this.__db.beginTransaction();
            try {
                // An id with no row is not an error; the delete just affects zero rows.
                statement.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfDeleteCallLogById.release(statement);
        }
    }

    @Override
    public void clearAllCallLogs(String owner) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.__preparedStmtOfClearAllCallLogs.acquire();
        statement.bindString(1, owner);
        try {
            this.__db.beginTransaction();
            try {
                // Removes every row of that owner in one statement; rows of other owners stay.
                statement.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfClearAllCallLogs.release(statement);
        }
    }
}
