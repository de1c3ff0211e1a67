/*
 * Creates, checks and clears the messaging schema for Room, and hands out one DAO instance per DAO
 * interface. createOpenHelper wraps a RoomOpenHelper delegate around the open helper that the
 * configuration's factory builds. Its callbacks build every table on a fresh file, drop them on a
 * destructive migration, and compare each live table with the expected TableInfo on open. The
 * invalidation tracker watches the same nine tables so that observed queries refresh after writes.
 * DAO getters build each DAO lazily under a lock on this object, and clearAllTables empties all
 * tables in one transaction before checkpointing and vacuuming.
 */
package com.welsanor.messaging.v2.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AccountDao;
import unnamed.AccountDao_Impl;
import unnamed.ConversationDao;
import unnamed.ConversationDaoImpl;
import unnamed.GroupDao;
import unnamed.GroupDao_Impl;
import unnamed.MediaDao;
import unnamed.MediaDao_Impl;
import unnamed.MessageDao;
import unnamed.MessageDaoImpl;
import unnamed.MultiUserConversationDao;
import unnamed.MultiUserConversationDao_Impl;
import unnamed.ParticipantDao;
import unnamed.ParticipantDaoImpl;
import unnamed.SelectedMessageDao;
import unnamed.SelectedMessageDao_Impl;
import unnamed.UserDao;
import unnamed.UserDao_Impl;

/**
 * Room implementation of MessageDatabase (schema version 6), found by Room under this name.
 * The tables are the shape the migrations of MessageDatabase lead to: User, Group, Conversation,
 * Message, Participant, Attachment, Location, SystemMessage and MultiUserConversation. A
 * participant row is unique per group and user, so inserting a known membership is ignored.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDatabase_Impl extends MessageDatabase {
  // Each DAO field is volatile and stays null until its getter first runs, so a reader outside the
  // lock sees either null or a fully constructed DAO.
  private volatile AccountDao _accountDao;

  private volatile ConversationDao _conversationDao;

  private volatile GroupDao _groupDao;

  private volatile MediaDao _mediaDao;

  private volatile MessageDao _messageDao;

  private volatile MultiUserConversationDao _multiUserConversationDao;

  private volatile ParticipantDao _participantDao;

  private volatile SelectedMessageDao _selectedMessageDao;

  private volatile UserDao _userDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 6 is the schema version that Room compares with the file's stored version to choose
    // creation, migration or a plain open. The first hash passed after the delegate must equal the
    // identity_hash written into room_master_table below, or the open is rejected.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns must match the ones onValidateSchema expects.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT NOT NULL, `serverName` TEXT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `externalIdentifier` TEXT NOT NULL)");
        // Group is quoted with backticks because GROUP is an SQL keyword; the DROP and DELETE
        // statements quote it the same way.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Group` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `serverName` TEXT NOT NULL, `isExternalPartyGroupChat` INTEGER NOT NULL, `type` INTEGER NOT NULL)");
        // The DEFAULT 0 on isDeletedByUser and isArchivedByUser means rows inserted without those
        // columns read as neither deleted nor archived. The validator below expects the same "0"
        // defaults.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Conversation` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `targetGroupUid` INTEGER NOT NULL, `targetUserUid` INTEGER NOT NULL, `isGroup` INTEGER NOT NULL, `isDeletedByUser` INTEGER NOT NULL DEFAULT 0, `deletionDateTime` INTEGER, `isArchivedByUser` INTEGER NOT NULL DEFAULT 0, `archiveDateTime` INTEGER)");
        // This unique index allows one conversation per (targetGroupUid, targetUserUid) pair. A
        // group conversation for group 5 is stored as (5, 0), and a user conversation for user 7
        // as (0, 7). insertConversation in the local data source depends on this conflict to find
        // an existing row.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Conversation_targetGroupUid_targetUserUid` ON `Conversation` (`targetGroupUid`, `targetUserUid`)");
        // messageId is a text primary key, so storing a second message with the same id conflicts
        // with the first rather than adding a row; dateTime is the only nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`messageId` TEXT NOT NULL, `inConversationUid` INTEGER NOT NULL, `dateTime` INTEGER, `body` TEXT NOT NULL, `state` INTEGER NOT NULL, `replyMessageId` TEXT NOT NULL, `isIncoming` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `senderUserUid` INTEGER NOT NULL, `isSms` INTEGER NOT NULL, PRIMARY KEY(`messageId`))");
        // uid is declared last here, but validation compares columns by name, so only its
        // primary-key position matters.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Participant` (`userUid` INTEGER NOT NULL, `groupUid` INTEGER NOT NULL, `isAdmin` INTEGER NOT NULL, `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Participant_groupUid_userUid` ON `Participant` (`groupUid`, `userUid`)");
        // Attachment, Location and SystemMessage each use inMessageId as their whole primary key,
        // so a message has at most one row in each of these tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Attachment` (`inMessageId` TEXT NOT NULL, `id` TEXT, `size` INTEGER NOT NULL, `name` TEXT, `fileType` TEXT, `attachmentType` INTEGER NOT NULL, PRIMARY KEY(`inMessageId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Location` (`inMessageId` TEXT NOT NULL, `isLive` TEXT NOT NULL, `latitude` TEXT NOT NULL, `longitude` TEXT NOT NULL, PRIMARY KEY(`inMessageId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SystemMessage` (`inMessageId` TEXT NOT NULL, `userInvolvedUid` INTEGER NOT NULL, `type` INTEGER NOT NULL, `usersInvolvedUid` TEXT NOT NULL, `oldDisplay` TEXT NOT NULL, `details` TEXT NOT NULL, PRIMARY KEY(`inMessageId`))");
        // The primary key is userUid alone: a user maps to at most one conversation, while one
        // conversation can be linked to many users.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MultiUserConversation` (`userUid` INTEGER NOT NULL, `conversationUid` INTEGER NOT NULL, PRIMARY KEY(`userUid`))");
        // room_master_table holds a single row with the fixed id 42; INSERT OR REPLACE overwrites
        // that row instead of adding another, so exactly one identity hash is stored.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a8edd06c946c56f7caf6f30a5db667c6')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when a destructive migration is allowed. room_master_table is not dropped here; the
        // createAllTables call that follows replaces its row.
        _db.execSQL("DROP TABLE IF EXISTS `User`");
        _db.execSQL("DROP TABLE IF EXISTS `Group`");
        _db.execSQL("DROP TABLE IF EXISTS `Conversation`");
        _db.execSQL("DROP TABLE IF EXISTS `Message`");
        _db.execSQL("DROP TABLE IF EXISTS `Participant`");
        _db.execSQL("DROP TABLE IF EXISTS `Attachment`");
        _db.execSQL("DROP TABLE IF EXISTS `Location`");
        _db.execSQL("DROP TABLE IF EXISTS `SystemMessage`");
        _db.execSQL("DROP TABLE IF EXISTS `MultiUserConversation`");
        // mCallbacks is null when no callbacks were registered on the builder, so the loop is
        // skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Reached only for a newly created file, after createAllTables, so callbacks see every
        // table already in place.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialised and before user callbacks run, so
        // both work on the connection that has just opened.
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
        // Removes FTS sync triggers before migrations run; no table in this schema is FTS (the
        // shadow-table map below is empty), so this normally finds nothing to drop.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table is checked the same way. The expected columns are built as (name, type,
        // notNull, primaryKeyPosition, defaultValue, origin), where position 1 marks the first
        // primary-key column and 0 a non-key column. That TableInfo is then compared with the one
        // read from the live file, and the first mismatch ends validation.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(6);
        _columnsUser.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("serverName", new TableInfo.Column("serverName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("externalIdentifier", new TableInfo.Column("externalIdentifier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("User", _columnsUser, _foreignKeysUser, _indicesUser);
        // TableInfo.read inspects the live table's columns, foreign keys and indices. equals
        // compares all three, so a missing index or a changed default fails just as a missing
        // column does.
        final TableInfo _existingUser = TableInfo.read(_db, "User");
        // A failed result carries both descriptions, and RoomOpenHelper turns it into an
        // IllegalStateException when the database is opened, so a migration that leaves a
        // different shape stops the app there.
        if (!_infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "User(com.welsanor.messaging.v2.data.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        final HashMap<String, TableInfo.Column> _columnsGroup = new HashMap<String, TableInfo.Column>(6);
        _columnsGroup.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroup.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroup.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroup.put("serverName", new TableInfo.Column("serverName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroup.put("isExternalPartyGroupChat", new TableInfo.Column("isExternalPartyGroupChat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroup.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroup = new TableInfo("Group", _columnsGroup, _foreignKeysGroup, _indicesGroup);
        final TableInfo _existingGroup = TableInfo.read(_db, "Group");
        if (!_infoGroup.equals(_existingGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "Group(com.welsanor.messaging.v2.data.Group).\n"
                  + " Expected:\n" + _infoGroup + "\n"
                  + " Found:\n" + _existingGroup);
        }
        final HashMap<String, TableInfo.Column> _columnsConversation = new HashMap<String, TableInfo.Column>(8);
        _columnsConversation.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("targetGroupUid", new TableInfo.Column("targetGroupUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("targetUserUid", new TableInfo.Column("targetUserUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("isGroup", new TableInfo.Column("isGroup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected default "0" must match DEFAULT 0 in the CREATE statement. A migration that
        // adds this column without that default fails validation even though the column exists.
        _columnsConversation.put("isDeletedByUser", new TableInfo.Column("isDeletedByUser", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("deletionDateTime", new TableInfo.Column("deletionDateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("isArchivedByUser", new TableInfo.Column("isArchivedByUser", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("archiveDateTime", new TableInfo.Column("archiveDateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConversation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConversation = new HashSet<TableInfo.Index>(1);
        // The expected index must match the live one by name, uniqueness, column order and ASC
        // ordering. An index on (targetUserUid, targetGroupUid) would not match.
        _indicesConversation.add(new TableInfo.Index("index_Conversation_targetGroupUid_targetUserUid", true, Arrays.asList("targetGroupUid", "targetUserUid"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoConversation = new TableInfo("Conversation", _columnsConversation, _foreignKeysConversation, _indicesConversation);
        final TableInfo _existingConversation = TableInfo.read(_db, "Conversation");
        if (!_infoConversation.equals(_existingConversation)) {
          return new RoomOpenHelper.ValidationResult(false, "Conversation(com.welsanor.messaging.v2.data.Conversation).\n"
                  + " Expected:\n" + _infoConversation + "\n"
                  + " Found:\n" + _existingConversation);
        }
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(10);
        _columnsMessage.put("messageId", new TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("inConversationUid", new TableInfo.Column("inConversationUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("dateTime", new TableInfo.Column("dateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("replyMessageId", new TableInfo.Column("replyMessageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("isIncoming", new TableInfo.Column("isIncoming", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("senderUserUid", new TableInfo.Column("senderUserUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("isSms", new TableInfo.Column("isSms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final TableInfo _existingMessage = TableInfo.read(_db, "Message");
        if (!_infoMessage.equals(_existingMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "Message(com.welsanor.messaging.v2.data.Message).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsParticipant = new HashMap<String, TableInfo.Column>(4);
        _columnsParticipant.put("userUid", new TableInfo.Column("userUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParticipant.put("groupUid", new TableInfo.Column("groupUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParticipant.put("isAdmin", new TableInfo.Column("isAdmin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 1 marks uid as the sole primary-key column, although it is put into the map
        // last.
        _columnsParticipant.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysParticipant = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesParticipant = new HashSet<TableInfo.Index>(1);
        _indicesParticipant.add(new TableInfo.Index("index_Participant_groupUid_userUid", true, Arrays.asList("groupUid", "userUid"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoParticipant = new TableInfo("Participant", _columnsParticipant, _foreignKeysParticipant, _indicesParticipant);
        final TableInfo _existingParticipant = TableInfo.read(_db, "Participant");
        if (!_infoParticipant.equals(_existingParticipant)) {
          return new RoomOpenHelper.ValidationResult(false, "Participant(com.welsanor.messaging.v2.data.Participant).\n"
                  + " Expected:\n" + _infoParticipant + "\n"
                  + " Found:\n" + _existingParticipant);
        }
        final HashMap<String, TableInfo.Column> _columnsAttachment = new HashMap<String, TableInfo.Column>(6);
        _columnsAttachment.put("inMessageId", new TableInfo.Column("inMessageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // id, name and fileType are the only nullable Attachment columns (notNull false); size and
        // attachmentType must always be present.
        _columnsAttachment.put("id", new TableInfo.Column("id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("fileType", new TableInfo.Column("fileType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("attachmentType", new TableInfo.Column("attachmentType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttachment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttachment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttachment = new TableInfo("Attachment", _columnsAttachment, _foreignKeysAttachment, _indicesAttachment);
        final TableInfo _existingAttachment = TableInfo.read(_db, "Attachment");
        if (!_infoAttachment.equals(_existingAttachment)) {
          return new RoomOpenHelper.ValidationResult(false, "Attachment(com.welsanor.messaging.v2.data.Attachment).\n"
                  + " Expected:\n" + _infoAttachment + "\n"
                  + " Found:\n" + _existingAttachment);
        }
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(4);
        _columnsLocation.put("inMessageId", new TableInfo.Column("inMessageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // isLive, latitude and longitude are expected as TEXT, not INTEGER or REAL, so code
        // reading them gets strings.
        _columnsLocation.put("isLive", new TableInfo.Column("isLive", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("latitude", new TableInfo.Column("latitude", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("longitude", new TableInfo.Column("longitude", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocation = new TableInfo("Location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(_db, "Location");
        if (!_infoLocation.equals(_existingLocation)) {
          return new RoomOpenHelper.ValidationResult(false, "Location(com.welsanor.messaging.v2.data.Location).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        final HashMap<String, TableInfo.Column> _columnsSystemMessage = new HashMap<String, TableInfo.Column>(6);
        _columnsSystemMessage.put("inMessageId", new TableInfo.Column("inMessageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemMessage.put("userInvolvedUid", new TableInfo.Column("userInvolvedUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemMessage.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemMessage.put("usersInvolvedUid", new TableInfo.Column("usersInvolvedUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemMessage.put("oldDisplay", new TableInfo.Column("oldDisplay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemMessage.put("details", new TableInfo.Column("details", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSystemMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSystemMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSystemMessage = new TableInfo("SystemMessage", _columnsSystemMessage, _foreignKeysSystemMessage, _indicesSystemMessage);
        final TableInfo _existingSystemMessage = TableInfo.read(_db, "SystemMessage");
        if (!_infoSystemMessage.equals(_existingSystemMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "SystemMessage(com.welsanor.messaging.v2.data.SystemMessage).\n"
                  + " Expected:\n" + _infoSystemMessage + "\n"
                  + " Found:\n" + _existingSystemMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsMultiUserConversation = new HashMap<String, TableInfo.Column>(2);
        _columnsMultiUserConversation.put("userUid", new TableInfo.Column("userUid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiUserConversation.put("conversationUid", new TableInfo.Column("conversationUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMultiUserConversation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMultiUserConversation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMultiUserConversation = new TableInfo("MultiUserConversation", _columnsMultiUserConversation, _foreignKeysMultiUserConversation, _indicesMultiUserConversation);
        final TableInfo _existingMultiUserConversation = TableInfo.read(_db, "MultiUserConversation");
        if (!_infoMultiUserConversation.equals(_existingMultiUserConversation)) {
          return new RoomOpenHelper.ValidationResult(false, "MultiUserConversation(com.welsanor.messaging.v2.data.MultiUserConversation).\n"
                  + " Expected:\n" + _infoMultiUserConversation + "\n"
                  + " Found:\n" + _existingMultiUserConversation);
        }
        // Reached only when all nine tables matched their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a8edd06c946c56f7caf6f30a5db667c6", "e4e687ebdbe50855ad64ab4d0067ac56");
    // When config.name is null, the SQLite open helper creates an in-memory database instead of a
    // file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // Building the helper through the configuration's factory lets the Room builder choose the
    // SQLite implementation.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views. The tracker
    // watches exactly the nine entity tables, so LiveData queries over them re-run after writes to
    // any of them.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "User","Group","Conversation","Message","Participant","Attachment","Location","SystemMessage","MultiUserConversation");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All nine deletes commit together, or none do if one throws.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `User`");
      _db.execSQL("DELETE FROM `Group`");
      _db.execSQL("DELETE FROM `Conversation`");
      _db.execSQL("DELETE FROM `Message`");
      _db.execSQL("DELETE FROM `Participant`");
      _db.execSQL("DELETE FROM `Attachment`");
      _db.execSQL("DELETE FROM `Location`");
      _db.execSQL("DELETE FROM `SystemMessage`");
      _db.execSQL("DELETE FROM `MultiUserConversation`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether it committed or not. The FULL checkpoint writes
      // the WAL back into the main file, and the cursor returned by query is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller still has an outer transaction open,
      // the vacuum is skipped and only the deletes and checkpoint take effect.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation declares, so that Room
    // can check that every required type converter was supplied to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AccountDao.class, AccountDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ConversationDao.class, ConversationDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MediaDao.class, MediaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MultiUserConversationDao.class, MultiUserConversationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ParticipantDao.class, ParticipantDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SelectedMessageDao.class, SelectedMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are required; migrations, if any, come from the builder.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, so Room adds no automatic migrations.
    return new ArrayList<Migration>();
  }

  @Override
  public AccountDao getAccountDao() {
    // Double-checked locking keeps the common case free of locks. Once the field is set, calls
    // return it at once. On the first calls, threads that find null take the lock, only the first
    // of them constructs the DAO, and the rest return that same instance.
    if (_accountDao != null) {
      return _accountDao;
    } else {
      synchronized(this) {
        if(_accountDao == null) {
          _accountDao = new AccountDao_Impl(this);
        }
        return _accountDao;
      }
    }
  }

  @Override
  public ConversationDao getConversationDao() {
    // Every getter locks on this same object, so first calls for different DAOs briefly wait on
    // each other; later calls never lock.
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      synchronized(this) {
        if(_conversationDao == null) {
          _conversationDao = new ConversationDaoImpl(this);
        }
        return _conversationDao;
      }
    }
  }

  @Override
  public GroupDao getGroupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  public MediaDao getMediaDao() {
    if (_mediaDao != null) {
      return _mediaDao;
    } else {
      synchronized(this) {
        if(_mediaDao == null) {
          _mediaDao = new MediaDao_Impl(this);
        }
        return _mediaDao;
      }
    }
  }

  @Override
  public MessageDao getMessageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDaoImpl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public MultiUserConversationDao getMultiUserConversationDao() {
    if (_multiUserConversationDao != null) {
      return _multiUserConversationDao;
    } else {
      synchronized(this) {
        if(_multiUserConversationDao == null) {
          _multiUserConversationDao = new MultiUserConversationDao_Impl(this);
        }
        return _multiUserConversationDao;
      }
    }
  }

  @Override
  public ParticipantDao getParticipantDao() {
    if (_participantDao != null) {
      return _participantDao;
    } else {
      synchronized(this) {
        if(_participantDao == null) {
          _participantDao = new ParticipantDaoImpl(this);
        }
        return _participantDao;
      }
    }
  }

  @Override
  public SelectedMessageDao getSelectedMessageDao() {
    if (_selectedMessageDao != null) {
      return _selectedMessageDao;
    } else {
      synchronized(this) {
        if(_selectedMessageDao == null) {
          _selectedMessageDao = new SelectedMessageDao_Impl(this);
        }
        return _selectedMessageDao;
      }
    }
  }

  @Override
  public UserDao getUserDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }
}
