/*
 * Maps ContactGroup objects to rows of the contact_group table and back. The constructor prepares
 * one insert, delete, update and delete-all statement holder against the shared RoomDatabase. The
 * suspending writers run those holders on Room's coroutine executor inside a transaction. The
 * reads build a RoomSQLiteQuery, run it through DBUtil and turn each cursor row into a
 * ContactGroup. cleanTableAndInsertAll hands the interface's default body to withTransaction, so
 * its steps commit or roll back together.
 */
package com.welsanor.contacts.refactor.data.source.local;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;
import unnamed.ContactGroup;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;

/**
 * Room DAO for `contact_group`. Suspending methods run through CoroutinesRoom, while getAllGroups,
 * getGroupById and getGroupsByParentId block the calling thread.
 */
public final class ContactGroupDao_Impl implements ContactGroupDao {
    /**
     * The database that every statement and query runs against; its transaction calls bracket each
     * write below.
     */
    public final RoomDatabase __db;
    /**
     * Deletes the row chosen only by the entity's id; the other fields of the passed object are
     * ignored.
     */
    public final EntityDeletionOrUpdateAdapter<ContactGroup> __deletionAdapterOfContactGroup;
    /**
     * Inserts with OR IGNORE, so an entity whose id already exists is skipped without error and
     * the stored row keeps its old values.
     */
    public final EntityInsertionAdapter<ContactGroup> __insertionAdapterOfContactGroup;
    /**
     * Reused by deleteAll: acquire hands out a compiled statement and release gives it back for
     * the next call.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    /**
     * Updates the row whose id matches. OR ABORT makes a constraint failure undo just that
     * statement and throw.
     */
    public final EntityDeletionOrUpdateAdapter<ContactGroup> __updateAdapterOfContactGroup;

    /**
     * All adapters are built once here and reused for the life of this DAO, each compiling the SQL
     * its createQuery returns.
     */
    public ContactGroupDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfContactGroup = new EntityInsertionAdapter<ContactGroup>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `contact_group` (`id`,`name`,`code`,`parentId`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ContactGroup contactGroup) {
                // Binding order follows the column list: id, name, code and parentId at indexes 1
                // to 4.
                supportSQLiteStatement.bindLong(1, contactGroup.getId());
                // Nullable text is bound as SQL NULL because bindString does not accept null; the
                // table allows NULL in name and code.
                if (contactGroup.getName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, contactGroup.getName());
                }
                if (contactGroup.getCode() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, contactGroup.getCode());
                }
                supportSQLiteStatement.bindLong(4, contactGroup.getParentId());
            }
        };
        this.__deletionAdapterOfContactGroup = new EntityDeletionOrUpdateAdapter<ContactGroup>(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM `contact_group` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ContactGroup contactGroup) {
                supportSQLiteStatement.bindLong(1, contactGroup.getId());
            }
        };
        this.__updateAdapterOfContactGroup = new EntityDeletionOrUpdateAdapter<ContactGroup>(roomDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `contact_group` SET `id` = ?,`name` = ?,`code` = ?,`parentId` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ContactGroup contactGroup) {
                supportSQLiteStatement.bindLong(1, contactGroup.getId());
                if (contactGroup.getName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, contactGroup.getName());
                }
                if (contactGroup.getCode() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, contactGroup.getCode());
                }
                supportSQLiteStatement.bindLong(4, contactGroup.getParentId());
                // Index 5 fills the WHERE clause with the same id bound at index 1, so the key
                // never changes: a group with id 7 runs SET id = 7 ... WHERE id = 7.
                supportSQLiteStatement.bindLong(5, contactGroup.getId());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM contact_group";
            }
        };
    }

    /**
     * Lists the type converters this DAO needs, which is none;
     * ContactsDatabase_Impl.getRequiredTypeConverters reports this empty list for ContactGroupDao.
     */
    public static List<Class<?>> getDependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> continuation) {
        // true asks Room to run the callable as a transactional write; the callable still opens
        // and ends the transaction itself.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = ContactGroupDao_Impl.this.__preparedStmtOfDeleteAll.acquire();
                Unit unit;
                // If executeUpdateDelete throws, setTransactionSuccessful is skipped and
                // endTransaction rolls the delete back; the outer finally returns the statement
                // even when beginTransaction fails.
                try {
                    ContactGroupDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        ContactGroupDao_Impl.this.__db.setTransactionSuccessful();
                        unit = Unit.INSTANCE;
                    } finally {
                        ContactGroupDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    ContactGroupDao_Impl.this.__preparedStmtOfDeleteAll.release(statement);
                }
                return unit;
            }
        }, continuation);
    }

    @Override
    public List<ContactGroup> getAllGroups() {
        // No bind arguments, so the query is acquired with 0 parameters; release in the finally
        // returns it to Room's pool.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * from contact_group", 0);
        // Room throws here if this blocking call comes from a coroutine context inherited from a
        // suspending transaction but runs off that transaction's connection.
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            // Columns are looked up by name, so SELECT * column order doesn't matter; a missing
            // column throws IllegalArgumentException.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int codeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "code");
            int parentIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "parentId");
            // Presized to the row count; an empty table yields an empty list, never null.
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // The isNull checks keep a NULL name or code as null instead of reading it as
                // text.
                arrayList.add(new ContactGroup(cursor.getInt(idIndex), cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex), cursor.isNull(codeIndex) ? null : cursor.getString(codeIndex), cursor.getInt(parentIdIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Object getCount(Continuation<? super Integer> continuation) {
        // count(id) skips NULL ids, which the NOT NULL primary key rules out, so it equals the row
        // count.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT count(id) FROM contact_group", 0);
        // false means no transaction; the cancellation signal lets coroutine cancellation abort
        // the running query.
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor cursor = DBUtil.query(ContactGroupDao_Impl.this.__db, query, false, null);
                try {
                    Integer count = null;
                    // An aggregate query returns one row, so null comes back only if that row or
                    // its value is missing; an empty table gives 0.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        count = Integer.valueOf(cursor.getInt(0));
                    }
                    return count;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object cleanTableAndInsertAll(final List<ContactGroup> list, Continuation<? super List<ContactGroup>> continuation) {
        // Runs the interface's default implementation inside a database transaction
        return RoomDatabaseKt.withTransaction(this.__db, transactionContinuation -> cleanTableAndInsertAllDefault(list, transactionContinuation), continuation);
    }

    @Override
    public ContactGroup getGroupById(int i) {
        // id is the primary key, so at most one row matches.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * from contact_group where id = ?", 1);
        query.bindLong(1, i);
        this.__db.assertNotSuspendingTransaction();
        ContactGroup contactGroup = null;
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int codeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "code");
            int parentIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "parentId");
            // Only the first row is read; when no group has this id the method returns null.
            if (cursor.moveToFirst()) {
                contactGroup = new ContactGroup(cursor.getInt(idIndex), cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex), cursor.isNull(codeIndex) ? null : cursor.getString(codeIndex), cursor.getInt(parentIdIndex));
            }
            return contactGroup;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Object insertGroups(final ContactGroup[] contactGroups, Continuation<? super Unit> continuation) {
        // The whole array goes in one transaction: a failure on any element rolls back those
        // already inserted, and ids already present are skipped by OR IGNORE. An empty array
        // commits an empty transaction.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                ContactGroupDao_Impl.this.__db.beginTransaction();
                try {
                    ContactGroupDao_Impl.this.__insertionAdapterOfContactGroup.insert(contactGroups);
                    ContactGroupDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ContactGroupDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public List<ContactGroup> getGroupsByParentId(int i) {
        // Returns every group whose parentId equals the argument; an id with no children gives an
        // empty list.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * from contact_group where parentId = ?", 1);
        query.bindLong(1, i);
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int codeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "code");
            int parentIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "parentId");
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                arrayList.add(new ContactGroup(cursor.getInt(idIndex), cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex), cursor.isNull(codeIndex) ? null : cursor.getString(codeIndex), cursor.getInt(parentIdIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Public so the lambda in cleanTableAndInsertAll can reach it; it calls the interface's
     * DefaultImpls body with this DAO as the receiver, inside the transaction that withTransaction
     * opened.
     */
    public final Object cleanTableAndInsertAllDefault(List list, Continuation continuation) {
        return ContactGroupDao.DefaultImpls.cleanTableAndInsertAll(this, list, continuation);
    }
}
