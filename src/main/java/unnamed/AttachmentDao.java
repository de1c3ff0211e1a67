/*
 * Room data-access implementation for Attachment rows. The constructor builds reusable statement
 * adapters tied to the given database. Each method takes a Continuation and hands a Callable to
 * CoroutinesRoom.execute, which runs it against the database and returns either the result or a
 * suspension marker. Every method opens a transaction and marks it successful only after its
 * statement finishes. It ends the transaction in finally, so an exception rolls the write back.
 */
package unnamed;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.Attachment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class AttachmentDao implements AttachmentQueries {
    /**
     * Shared by all adapters and statements; every method opens its transaction on this database.
     */
    public final RoomDatabase db;
    public final EntityInsertionAdapter<Attachment> insertionAdapter;
    public final EntityDeletionOrUpdateAdapter<Attachment> deletionAdapter;
    public final EntityDeletionOrUpdateAdapter<Attachment> updateAdapter;
    public final SharedSQLiteStatement deleteByMessageIdStatement;
    public final SharedSQLiteStatement deleteAllStatement;

    public AttachmentDao(final RoomDatabase roomDatabase) {
        this.db = roomDatabase;
        // Binds the six columns in table order; null strings become SQL NULL, while size and
        // attachmentType are always bound as longs. With OR REPLACE, a row that conflicts with an
        // existing unique key replaces that row instead of aborting the insert.
        this.insertionAdapter = new EntityInsertionAdapter<Attachment>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Attachment` (`inMessageId`,`id`,`size`,`name`,`fileType`,`attachmentType`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Attachment attachment) {
                if (attachment.getInMessageId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, attachment.getInMessageId());
                }
                if (attachment.getId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, attachment.getId());
                }
                statement.bindLong(3, attachment.getSize());
                if (attachment.getName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, attachment.getName());
                }
                if (attachment.getFileType() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, attachment.getFileType());
                }
                statement.bindLong(6, attachment.getAttachmentType());
            }
        };
        // Matches every row whose inMessageId equals the entity's, so only the first placeholder
        // is bound.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Attachment>(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Attachment` WHERE `inMessageId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Attachment attachment) {
                if (attachment.getInMessageId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, attachment.getInMessageId());
                }
            }
        };
        // Seven placeholders: 1 to 6 set every column, and 7 repeats inMessageId for the WHERE
        // clause, so rows are matched by the value the entity holds now. OR ABORT makes a
        // constraint violation throw out of handle, which skips setTransactionSuccessful, so the
        // transaction ends without committing.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Attachment>(roomDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Attachment` SET `inMessageId` = ?,`id` = ?,`size` = ?,`name` = ?,`fileType` = ?,`attachmentType` = ? WHERE `inMessageId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Attachment attachment) {
                if (attachment.getInMessageId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, attachment.getInMessageId());
                }
                if (attachment.getId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, attachment.getId());
                }
                statement.bindLong(3, attachment.getSize());
                if (attachment.getName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, attachment.getName());
                }
                if (attachment.getFileType() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, attachment.getFileType());
                }
                statement.bindLong(6, attachment.getAttachmentType());
                if (attachment.getInMessageId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, attachment.getInMessageId());
                }
            }
        };
        // Shared statements are compiled once and reused; each acquire must be paired with a
        // release, as deleteAll does.
        this.deleteByMessageIdStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "Delete FROM Attachment where inMessageId = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM Attachment";
            }
        };
    }

    /**
     * Lists the type converters this DAO needs; there are none, so the list is empty.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> continuation) {
        // The true argument tells CoroutinesRoom the work runs in a transaction.
        return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquired before the transaction and released in the outer finally, so the
                // statement goes back to the shared pool even if the delete or the commit throws.
                SupportSQLiteStatement statement = deleteAllStatement.acquire();
                try {
                    db.beginTransaction();
                    try {
                        // Removes every row; the count of deleted rows is discarded.
                        statement.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    deleteAllStatement.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object insertAll(final List<Attachment> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                db.beginTransaction();
                try {
                    // The whole list is written in one transaction, so either every row is stored
                    // or none is. Ids come back in list order, and an empty list yields an empty
                    // id list.
                    List<Long> ids = insertionAdapter.insertAndReturnIdsList(list);
                    db.setTransactionSuccessful();
                    return ids;
                } finally {
                    db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object update(final Attachment attachment, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                db.beginTransaction();
                try {
                    // handle returns the number of rows changed, which is dropped, so an update
                    // that matches no row still completes without error.
                    updateAdapter.handle(attachment);
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insert(final Attachment attachment, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                db.beginTransaction();
                try {
                    // Returns the SQLite rowid of the inserted or replacing row.
                    Long id = insertionAdapter.insertAndReturnId(attachment);
                    db.setTransactionSuccessful();
                    return id;
                } finally {
                    db.endTransaction();
                }
            }
        }, continuation);
    }
}
