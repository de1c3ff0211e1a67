/*
 * Defines the Room database that exposes the messaging DAOs and keeps one shared instance per
 * database name. Callers go through the companion's getOrCreateInstance, which reuses the stored
 * instance when the file name matches and otherwise builds a new one with the creation-logging
 * callback and every migration registered. The static volatile field is the shared state that the
 * companion and the static accessors read and write. The migrations carry data through schema
 * versions 1, 2, 4, 5 and 6, and no step stops at version 3.
 */
package com.welsanor.messaging.v2.data.source.local;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import unnamed.AccountDao;
import unnamed.ConversationDao;
import unnamed.GroupDao;
import unnamed.Logger2;
import unnamed.MediaDao;
import unnamed.MessageDao;
import androidx.room.migration.Migration;
import unnamed.MultiUserConversationDao;
import unnamed.ParticipantDao;
import unnamed.SelectedMessageDao;
import kotlin.text.StringsKt;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import unnamed.UserDao;

public abstract class MessageDatabase extends RoomDatabase {

    /**
     * Volatile so that a thread reading through getInstance sees the latest value written by
     * getOrCreateInstance or reset without taking the companion's lock.
     */
    public static volatile MessageDatabase instance;

    /**
     * Room generates the implementations of these DAO accessors in the concrete class it builds.
     */
    public abstract AccountDao getAccountDao();
    public abstract ConversationDao getConversationDao();
    public abstract GroupDao getGroupDao();
    public abstract MediaDao getMediaDao();
    public abstract MessageDao getMessageDao();
    public abstract MultiUserConversationDao getMultiUserConversationDao();
    public abstract ParticipantDao getParticipantDao();
    public abstract SelectedMessageDao getSelectedMessageDao();
    public abstract UserDao getUserDao();

    /**
     * Adds the MultiUserConversation table and three NOT NULL columns whose defaults keep existing
     * rows valid, then fills the table from one-to-one conversations, those with targetGroupUid =
     * 0.
     */
    public static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `MultiUserConversation` (`userUid` INTEGER NOT NULL, `conversationUid` INTEGER NOT NULL, PRIMARY KEY(`userUid`))"
            );
            database.execSQL("ALTER TABLE `User` ADD externalIdentifier TEXT NOT NULL DEFAULT '' ");
            database.execSQL("ALTER TABLE `Message` ADD isSms INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE `Group` ADD isExternalPartyGroupChat INTEGER NOT NULL DEFAULT 0");
            // Since userUid is the primary key, two such conversations sharing a targetUserUid
            // would make this INSERT hit a constraint error and the migration would throw.
            database.execSQL(
                    "INSERT INTO MultiUserConversation SELECT targetUserUid as userUid, uid as conversationUid from Conversation where targetGroupUid = 0"
            );
        }
    };

    /**
     * Goes straight from version 2 to 4, so Room uses this single step for that whole upgrade, and
     * every existing conversation starts as not deleted.
     */
    public static final Migration migration2To4 = new Migration(2, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL(
                    "ALTER TABLE `Conversation` ADD isDeletedByUser INTEGER NOT NULL DEFAULT 0"
            );
        }
    };

    /**
     * Messages of conversations flagged as deleted are removed first, and the new column must be
     * added before the UPDATE that writes to it.
     */
    public static final Migration migration4To5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // delete all chat histories for chats marked as deleted.
            database.execSQL(
                    "DELETE FROM `Message` WHERE `inConversationUid` IN ( SELECT `uid` FROM `Conversation` WHERE `isDeletedByUser` = 1 )"
            );
            // The column is nullable, so conversations that are not deleted keep NULL, while
            // deleted ones get the time the migration runs: a device upgrading at millisecond T
            // gets deletionDateTime = T on each deleted row.
            database.execSQL(
                    "ALTER TABLE `Conversation` ADD deletionDateTime INTEGER"
            );
            // set the deletion time for chats already marked as deleted.
            database.execSQL(
                    "UPDATE `Conversation` SET deletionDateTime = " + System.currentTimeMillis() + " WHERE isDeletedByUser = 1"
            );
        }
    };

    /**
     * Follows the same order as the 4 to 5 step: add the flag with default 0, add a nullable
     * timestamp, then stamp it.
     */
    public static final Migration migration5To6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // add new column, to handle archived chats functionality.
            database.execSQL(
                    "ALTER TABLE `Conversation` ADD COLUMN isArchivedByUser INTEGER NOT NULL DEFAULT 0"
            );
            database.execSQL(
                    "ALTER TABLE `Conversation` ADD archiveDateTime INTEGER"
            );
            // set the archive time for chats already marked as archived.
            database.execSQL(
                    "UPDATE `Conversation` SET archiveDateTime = " + System.currentTimeMillis() + " WHERE isArchivedByUser = 1"
            );
        }
    };

    public static final class Companion {
        /**
         * Builds the file name as name + "_message_database" and compares it to the stored
         * instance's name ignoring case, so for name "acct1" a stored instance opened as
         * "ACCT1_message_database" is reused.
         */
        public final synchronized MessageDatabase getOrCreateInstance(Context context, String name) {
            // Build the full DB Name
            String dbName = name + "_message_database";

            Logger2.log("Database Name: " + dbName);

            // Check if an instance exists and matches the database name
            MessageDatabase existingInstance = MessageDatabase.getInstance();
            if (existingInstance != null) {
                // Get the current database name from the existing instance
                SupportSQLiteOpenHelper openHelper = existingInstance.getOpenHelper();
                String existingDBName;
                // A missing open helper gives a null name, which never equals dbName, so the
                // method goes on to build a new instance.
                if (openHelper != null) {
                    existingDBName = openHelper.getDatabaseName();
                } else {
                    existingDBName = null;
                }
                Logger2.log("existingDBName: " + existingDBName);
                if (StringsKt.equals(dbName, existingDBName, true)) {
                    Logger2.log("Instance exists");
                    return existingInstance;
                }
            }

            // Otherwise, clear the stored instance
            MessageDatabase.setInstance(null);
            Logger2.log("Creating new instance");

            // Create a new instance
            MessageDatabase db;
            synchronized (this) { // Thread safety
                // The application context keeps the database from holding a short-lived caller
                // context such as an Activity.
                Context appContext = context.getApplicationContext();
                // allowMainThreadQueries stops Room's main-thread check from throwing. Room
                // applies the registered migrations in sequence from the file's stored version, so
                // a version-1 file runs 1→2, 2→4, 4→5 and 5→6.
                RoomDatabase.Builder databaseBuilder = Room.databaseBuilder(
                        appContext,
                        MessageDatabase.class,
                        dbName
                ).addCallback(new CreateCallback()).allowMainThreadQueries();

                // Add any migrations
                db = ((MessageDatabase) databaseBuilder
                        .addMigrations(
                                companion.getMigration1To2()
                        )
                        .addMigrations(
                                companion.getMigration2To4()
                        )
                        .addMigrations(
                                companion.getMigration4To5()
                        )
                        .addMigrations(
                                companion.getMigration5To6()
                        )
                        .build()
                );

                // Store the new instance
                MessageDatabase.setInstance(db);
            }
            return db;
        }

        /**
         * Only clears the shared reference, so the next getOrCreateInstance call builds a fresh
         * instance even for the same name.
         */
        public final void reset() {
            Logger2.log("Instance has been reset.");
            MessageDatabase.setInstance(null);
        }

        /**
         * These accessors return the static Migration objects, so each build registers the same
         * instances.
         */
        public final Migration getMigration1To2() {
            return MessageDatabase.getMigration1To2();
        }

        public final Migration getMigration2To4() {
            return MessageDatabase.getMigration2To4();
        }

        public final Migration getMigration4To5() {
            return MessageDatabase.getMigration4To5();
        }

        public final Migration getMigration5To6() {
            return MessageDatabase.getMigration5To6();
        }
    }

    public static final Companion companion = new Companion();

    public static final MessageDatabase getInstance() {
        return MessageDatabase.instance;
    }

    /**
     * Writes the shared field directly, outside the companion's lock.
     */
    public static final void setInstance(MessageDatabase messageDatabase) {
        MessageDatabase.instance = messageDatabase;
    }

    public static final void resetInstance() {
        companion.reset();
    }

    public static final Migration getMigration1To2() { return MessageDatabase.migration1To2; }
    public static final Migration getMigration2To4() { return MessageDatabase.migration2To4; }
    public static final Migration getMigration4To5() { return MessageDatabase.migration4To5; }
    public static final Migration getMigration5To6() { return MessageDatabase.migration5To6; }
}
