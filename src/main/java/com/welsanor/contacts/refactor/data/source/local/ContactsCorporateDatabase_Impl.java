/*
 * Room's implementation of the corporate contacts database. It builds the SQLite open helper that
 * creates, migrates and checks the single contacts table at schema version 2, sets up change
 * tracking for that table, clears its rows on request and lazily makes the contact DAO. On a fresh
 * file RoomOpenHelper calls createAllTables; on a version change it runs migrations or
 * dropAllTables. It then calls onValidateSchema and finally onOpen. The identity hash written into
 * room_master_table must equal the first hash passed to RoomOpenHelper, so a schema change has to
 * update both together.
 */
package com.welsanor.contacts.refactor.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.util.DBUtil;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.util.TableInfo;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactsCorporateDatabase_Impl extends ContactsCorporateDatabase {
  // Volatile so that a DAO built by one thread under the lock is seen fully built by threads that
  // read it without locking.
  public volatile ContactDao _contactDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 2 must match what the builder's migrations lead to; a file at another version is
    // migrated or, failing that, rebuilt.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // This column list must stay identical to the expected columns built in onValidateSchema, or validation
        // fails when the database is opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` TEXT NOT NULL, `imUser` TEXT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `otherName` TEXT NOT NULL, `fullName` TEXT NOT NULL, `firstNamePronunciation` TEXT NOT NULL, `lastNamePronunciation` TEXT NOT NULL, `nameTitle` TEXT NOT NULL, `company` TEXT NOT NULL, `department` TEXT NOT NULL, `jobTitle` TEXT NOT NULL, `employeeType` TEXT NOT NULL, `faculty` TEXT NOT NULL, `studentProgram` TEXT NOT NULL, `studentYear` TEXT NOT NULL, `studentLevel` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `mobileNumber` TEXT NOT NULL, `otherNumber` TEXT NOT NULL, `smsNumber` TEXT NOT NULL, `fax` TEXT NOT NULL, `email` TEXT NOT NULL, `location` TEXT NOT NULL, `buddy` TEXT NOT NULL, `ringType` TEXT NOT NULL, `recordType` TEXT NOT NULL, `recordOwner` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `indexFirst` TEXT NOT NULL, `indexLast` TEXT NOT NULL, `indexFirstPronunciation` TEXT NOT NULL, `indexLastPronunciation` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash that RoomOpenHelper compares, on each open, against the
        // first hash passed below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '539efc63cf27f7087329d474b4a2bd48')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs during destructive migration; Room then recreates the tables through
        // createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `contacts`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Each registered callback is told that the stored data was wiped.
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference is stored and the invalidation tracker set up before user
        // callbacks run, so callbacks can already query and receive change notifications.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Triggers tied to full-text tables are removed before migrations run, so they cannot fire
        // against tables that are only partly migrated.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsContacts = new HashMap<String, TableInfo.Column>(34);
        // The arguments are name, declared type, not-null flag, position in the primary key (1 for
        // id, 0 for every other column), default value and where the column definition came from;
        // id alone forms the primary key.
        _columnsContacts.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsContacts.put("imUser", new TableInfo.Column("imUser", "TEXT", true, 0, null, 1));
        _columnsContacts.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0, null, 1));
        _columnsContacts.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0, null, 1));
        _columnsContacts.put("otherName", new TableInfo.Column("otherName", "TEXT", true, 0, null, 1));
        _columnsContacts.put("fullName", new TableInfo.Column("fullName", "TEXT", true, 0, null, 1));
        _columnsContacts.put("firstNamePronunciation", new TableInfo.Column("firstNamePronunciation", "TEXT", true, 0, null, 1));
        _columnsContacts.put("lastNamePronunciation", new TableInfo.Column("lastNamePronunciation", "TEXT", true, 0, null, 1));
        _columnsContacts.put("nameTitle", new TableInfo.Column("nameTitle", "TEXT", true, 0, null, 1));
        _columnsContacts.put("company", new TableInfo.Column("company", "TEXT", true, 0, null, 1));
        _columnsContacts.put("department", new TableInfo.Column("department", "TEXT", true, 0, null, 1));
        _columnsContacts.put("jobTitle", new TableInfo.Column("jobTitle", "TEXT", true, 0, null, 1));
        _columnsContacts.put("employeeType", new TableInfo.Column("employeeType", "TEXT", true, 0, null, 1));
        _columnsContacts.put("faculty", new TableInfo.Column("faculty", "TEXT", true, 0, null, 1));
        _columnsContacts.put("studentProgram", new TableInfo.Column("studentProgram", "TEXT", true, 0, null, 1));
        _columnsContacts.put("studentYear", new TableInfo.Column("studentYear", "TEXT", true, 0, null, 1));
        _columnsContacts.put("studentLevel", new TableInfo.Column("studentLevel", "TEXT", true, 0, null, 1));
        _columnsContacts.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 0, null, 1));
        _columnsContacts.put("mobileNumber", new TableInfo.Column("mobileNumber", "TEXT", true, 0, null, 1));
        _columnsContacts.put("otherNumber", new TableInfo.Column("otherNumber", "TEXT", true, 0, null, 1));
        _columnsContacts.put("smsNumber", new TableInfo.Column("smsNumber", "TEXT", true, 0, null, 1));
        _columnsContacts.put("fax", new TableInfo.Column("fax", "TEXT", true, 0, null, 1));
        _columnsContacts.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, 1));
        _columnsContacts.put("location", new TableInfo.Column("location", "TEXT", true, 0, null, 1));
        _columnsContacts.put("buddy", new TableInfo.Column("buddy", "TEXT", true, 0, null, 1));
        _columnsContacts.put("ringType", new TableInfo.Column("ringType", "TEXT", true, 0, null, 1));
        _columnsContacts.put("recordType", new TableInfo.Column("recordType", "TEXT", true, 0, null, 1));
        _columnsContacts.put("recordOwner", new TableInfo.Column("recordOwner", "TEXT", true, 0, null, 1));
        // Only isFavorite and groupId are INTEGER; the other 32 of the 34 columns are TEXT.
        _columnsContacts.put("isFavorite", new TableInfo.Column("isFavorite", "INTEGER", true, 0, null, 1));
        _columnsContacts.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0, null, 1));
        _columnsContacts.put("indexFirst", new TableInfo.Column("indexFirst", "TEXT", true, 0, null, 1));
        _columnsContacts.put("indexLast", new TableInfo.Column("indexLast", "TEXT", true, 0, null, 1));
        _columnsContacts.put("indexFirstPronunciation", new TableInfo.Column("indexFirstPronunciation", "TEXT", true, 0, null, 1));
        _columnsContacts.put("indexLastPronunciation", new TableInfo.Column("indexLastPronunciation", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContacts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContacts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContacts = new TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts);
        // TableInfo.read takes the live table's columns, keys and indices from SQLite, and equals
        // compares them with the expectation built above.
        final TableInfo _existingContacts = TableInfo.read(_db, "contacts");
        if (!_infoContacts.equals(_existingContacts)) {
          // A false result makes Room refuse to open the database, and the message shows the
          // expected and found layouts side by side.
          return new RoomOpenHelper.ValidationResult(false, "contacts(com.welsanor.contacts.refactor.data.Contact).\n"
                  + " Expected:\n" + _infoContacts + "\n"
                  + " Found:\n" + _existingContacts);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "539efc63cf27f7087329d474b4a2bd48", "07c2b77ebdbf913a07f61d4ea3cd095e");
    // The callback is wired into a platform-level helper under the configured file name; the file
    // is actually opened later, when Room first asks for a database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the contacts table is tracked, as there are no shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because deleting rows and vacuuming can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The rows are deleted in one transaction; the tables themselves stay.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `contacts`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoint the write-ahead log and give the freed pages back to the file system.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while the caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO's converter needs are whatever ContactDaoImpl reports, and Room checks that the
    // builder supplied them.
    _typeConvertersMap.put(ContactDao.class, ContactDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto migrations are declared, so this spec set and the migration list below are both
    // empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public ContactDao contactDao() {
    // Fast path without locking; the second null check inside the lock stops two threads from each
    // creating a DAO.
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDaoImpl(this);
        }
        return _contactDao;
      }
    }
  }
}
