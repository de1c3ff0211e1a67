/*
 * Implements the ContactsDatabase schema on top of Room. createOpenHelper hands SQLite a delegate
 * that creates, drops, validates and opens the contacts and contact_group tables at schema version
 * 3. When the database opens, onOpen stores the connection, starts the invalidation tracker built
 * by createInvalidationTracker for both tables, then runs registered callbacks. clearAllTables
 * empties both tables, and contactDao and contactGroupDao each lazily build one DAO that is shared
 * by every caller of this database.
 */
package com.welsanor.contacts.refactor.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.util.DBUtil;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.util.TableInfo;

public final class ContactsDatabase_Impl extends ContactsDatabase {
    /**
     * volatile lets the unlocked null check in contactDao see a fully built DAO published by
     * another thread.
     */
    public volatile ContactDao _contactDao;
    public volatile ContactGroupDao _contactGroupDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 3 is the schema version; RoomOpenHelper calls the delegate's methods as the file is
        // created, migrated, validated and opened.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Every contacts column is NOT NULL, with a TEXT id as primary key; isFavorite and
                // groupId are the only INTEGER columns. IF NOT EXISTS makes a repeated call
                // harmless.
                db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` TEXT NOT NULL, `imUser` TEXT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `otherName` TEXT NOT NULL, `fullName` TEXT NOT NULL, `firstNamePronunciation` TEXT NOT NULL, `lastNamePronunciation` TEXT NOT NULL, `nameTitle` TEXT NOT NULL, `company` TEXT NOT NULL, `department` TEXT NOT NULL, `jobTitle` TEXT NOT NULL, `employeeType` TEXT NOT NULL, `faculty` TEXT NOT NULL, `studentProgram` TEXT NOT NULL, `studentYear` TEXT NOT NULL, `studentLevel` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `mobileNumber` TEXT NOT NULL, `otherNumber` TEXT NOT NULL, `smsNumber` TEXT NOT NULL, `fax` TEXT NOT NULL, `email` TEXT NOT NULL, `location` TEXT NOT NULL, `buddy` TEXT NOT NULL, `ringType` TEXT NOT NULL, `recordType` TEXT NOT NULL, `recordOwner` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `indexFirst` TEXT NOT NULL, `indexLast` TEXT NOT NULL, `indexFirstPronunciation` TEXT NOT NULL, `indexLastPronunciation` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // name and code are the only nullable columns in either table, which is why
                // ContactGroupDao_Impl binds and reads them with null checks.
                db.execSQL("CREATE TABLE IF NOT EXISTS `contact_group` (`id` INTEGER NOT NULL, `name` TEXT, `code` TEXT, `parentId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity string, the same one passed to RoomOpenHelper below,
                // so a later open can tell whether the schema on disk matches this code.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eef4ecc9e5181c6c2d4f581c061af5e2')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Room calls this on a destructive migration: both tables are dropped, then each
                // registered callback gets onDestructiveMigration.
                db.execSQL("DROP TABLE IF EXISTS `contacts`");
                db.execSQL("DROP TABLE IF EXISTS `contact_group`");
                // mCallbacks is null when no callback was registered, hence the guard here and in
                // onCreate and onOpen.
                List list = ContactsDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                List list = ContactsDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The connection is stored and the invalidation tracker set up before user
                // callbacks run, so those callbacks already see a working database.
                ContactsDatabase_Impl.this.mDatabase = db;
                ContactsDatabase_Impl.this.internalInitInvalidationTracker(db);
                List list = ContactsDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // FTS sync triggers are dropped before any migration runs; neither table here is
                // an FTS table, and onPostMigrate is empty.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Builds the expected shape of each table and compares it with what SQLite
                // reports. Each Column gives name, type, not-null flag and primary-key position,
                // which is 1 for id and 0 for every other column; 34 is the contacts column count.
                HashMap hashMap = new HashMap(34);
                hashMap.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                hashMap.put("imUser", new TableInfo.Column("imUser", "TEXT", true, 0, null, 1));
                hashMap.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0, null, 1));
                hashMap.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0, null, 1));
                hashMap.put("otherName", new TableInfo.Column("otherName", "TEXT", true, 0, null, 1));
                hashMap.put("fullName", new TableInfo.Column("fullName", "TEXT", true, 0, null, 1));
                hashMap.put("firstNamePronunciation", new TableInfo.Column("firstNamePronunciation", "TEXT", true, 0, null, 1));
                hashMap.put("lastNamePronunciation", new TableInfo.Column("lastNamePronunciation", "TEXT", true, 0, null, 1));
                hashMap.put("nameTitle", new TableInfo.Column("nameTitle", "TEXT", true, 0, null, 1));
                hashMap.put("company", new TableInfo.Column("company", "TEXT", true, 0, null, 1));
                hashMap.put("department", new TableInfo.Column("department", "TEXT", true, 0, null, 1));
                hashMap.put("jobTitle", new TableInfo.Column("jobTitle", "TEXT", true, 0, null, 1));
                hashMap.put("employeeType", new TableInfo.Column("employeeType", "TEXT", true, 0, null, 1));
                hashMap.put("faculty", new TableInfo.Column("faculty", "TEXT", true, 0, null, 1));
                hashMap.put("studentProgram", new TableInfo.Column("studentProgram", "TEXT", true, 0, null, 1));
                hashMap.put("studentYear", new TableInfo.Column("studentYear", "TEXT", true, 0, null, 1));
                hashMap.put("studentLevel", new TableInfo.Column("studentLevel", "TEXT", true, 0, null, 1));
                hashMap.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 0, null, 1));
                hashMap.put("mobileNumber", new TableInfo.Column("mobileNumber", "TEXT", true, 0, null, 1));
                hashMap.put("otherNumber", new TableInfo.Column("otherNumber", "TEXT", true, 0, null, 1));
                hashMap.put("smsNumber", new TableInfo.Column("smsNumber", "TEXT", true, 0, null, 1));
                hashMap.put("fax", new TableInfo.Column("fax", "TEXT", true, 0, null, 1));
                hashMap.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, 1));
                hashMap.put("location", new TableInfo.Column("location", "TEXT", true, 0, null, 1));
                hashMap.put("buddy", new TableInfo.Column("buddy", "TEXT", true, 0, null, 1));
                hashMap.put("ringType", new TableInfo.Column("ringType", "TEXT", true, 0, null, 1));
                hashMap.put("recordType", new TableInfo.Column("recordType", "TEXT", true, 0, null, 1));
                hashMap.put("recordOwner", new TableInfo.Column("recordOwner", "TEXT", true, 0, null, 1));
                hashMap.put("isFavorite", new TableInfo.Column("isFavorite", "INTEGER", true, 0, null, 1));
                hashMap.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0, null, 1));
                hashMap.put("indexFirst", new TableInfo.Column("indexFirst", "TEXT", true, 0, null, 1));
                hashMap.put("indexLast", new TableInfo.Column("indexLast", "TEXT", true, 0, null, 1));
                hashMap.put("indexFirstPronunciation", new TableInfo.Column("indexFirstPronunciation", "TEXT", true, 0, null, 1));
                hashMap.put("indexLastPronunciation", new TableInfo.Column("indexLastPronunciation", "TEXT", true, 0, null, 1));
                // The two empty sets mean no foreign keys and no indices are expected.
                TableInfo expected = new TableInfo("contacts", hashMap, new HashSet(0), new HashSet(0));
                TableInfo found = TableInfo.read(db, "contacts");
                // Tables are checked in order and the first mismatch ends validation, so a broken
                // contacts table hides any problem in contact_group. The message lists the
                // expected and found shapes, and Room refuses to open on a false result.
                if (!expected.equals(found)) {
                    return new RoomOpenHelper.ValidationResult(false, "contacts(com.welsanor.contacts.refactor.data.Contact).\n Expected:\n" + expected + "\n Found:\n" + found);
                }
                HashMap hashMap2 = new HashMap(4);
                hashMap2.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap2.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                hashMap2.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, 1));
                hashMap2.put("parentId", new TableInfo.Column("parentId", "INTEGER", true, 0, null, 1));
                TableInfo expected2 = new TableInfo("contact_group", hashMap2, new HashSet(0), new HashSet(0));
                TableInfo found2 = TableInfo.read(db, "contact_group");
                if (expected2.equals(found2)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "contact_group(com.welsanor.contacts.refactor.data.source.local.ContactGroup).\n Expected:\n" + expected2 + "\n Found:\n" + found2);
            }
        }, "eef4ecc9e5181c6c2d4f581c061af5e2", "6cdf0348720982a4a38f0fe1b452cc1a");
        // openHelper becomes the callback of the platform helper; the configured factory builds
        // the helper that actually opens the named database.
        SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(config);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean no shadow tables and no views; changes to either listed table
        // notify Room's observers.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "contacts", "contact_group");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, since the deletes and VACUUM block.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both tables are emptied in one transaction; the tables themselves stay.
            super.beginTransaction();
            db.execSQL("DELETE FROM `contacts`");
            db.execSQL("DELETE FROM `contact_group`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Checkpoint the write-ahead log and give the freed pages back to the file system.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM is skipped while a transaction is still open, because SQLite refuses VACUUM
            // inside one; this happens when clearAllTables runs inside an outer transaction.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converter classes its implementation declares;
        // ContactGroupDao contributes an empty list.
        HashMap hashMap = new HashMap();
        hashMap.put(ContactDao.class, ContactDaoImpl.getRequiredConverters());
        hashMap.put(ContactGroupDao.class, ContactGroupDao_Impl.getDependencies());
        return hashMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Returns a new empty set because this database declares no auto-migration specs;
        // getAutoMigrations likewise returns no migrations.
        return new HashSet();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        return new ArrayList();
    }

    /**
     * Double-checked lazy creation: the first check skips the lock once the DAO exists, and the
     * second, inside the lock, stops two threads from both building one, so every caller gets the
     * same instance.
     */
    @Override
    public ContactDao contactDao() {
        ContactDao contactDao;
        if (this._contactDao != null) {
            return this._contactDao;
        }
        synchronized (this) {
            if (this._contactDao == null) {
                this._contactDao = new ContactDaoImpl(this);
            }
            contactDao = this._contactDao;
        }
        return contactDao;
    }

    /**
     * Same pattern as contactDao, so each database holds a single ContactGroupDao_Impl whose
     * prepared adapters are shared by all callers.
     */
    @Override
    public ContactGroupDao contactGroupDao() {
        ContactGroupDao contactGroupDao;
        if (this._contactGroupDao != null) {
            return this._contactGroupDao;
        }
        synchronized (this) {
            if (this._contactGroupDao == null) {
                this._contactGroupDao = new ContactGroupDao_Impl(this);
            }
            contactGroupDao = this._contactGroupDao;
        }
        return contactGroupDao;
    }
}
