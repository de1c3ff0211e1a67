/*
 * Keeps one process-wide Room database for contacts and contact groups, with a DAO for each and
 * the schema step from version 2 to 3. getDatabase builds the database once, under a lock on the
 * companion, and caches it in the volatile instance field. Later calls return that same object
 * until destroyInstance clears the field. Unlike the corporate database, this one allows queries
 * on the main thread.
 */
package com.welsanor.contacts.refactor.data.source.local;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class ContactsDatabase extends RoomDatabase {
    public abstract ContactDao contactDao();
    public abstract ContactGroupDao contactGroupDao();

    public static volatile ContactsDatabase instance = null;

    public static final Companion Companion = new Companion(null);

    // Schema 2 -> 3: adds the group table and the contacts' group reference
    public static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Intrinsics.checkNotNullParameter(database, "database");
            // The group's name and code may be null, while id and parentId may not; IF NOT EXISTS
            // lets this step succeed even if the table already exists.
            database.execSQL("CREATE TABLE IF NOT EXISTS `contact_group` (`id` INTEGER NOT NULL, `name` TEXT, `code` TEXT, `parentId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            // Existing contacts get -1 as their group id, because the new column is NOT NULL.
            database.execSQL("ALTER TABLE `contacts` ADD `groupId` INTEGER NOT NULL DEFAULT '-1' ");
        }
    };

    public static final ContactsDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(ContactsDatabase instance) {
        ContactsDatabase.instance = instance;
    }

    public static final void destroyInstance() {
        Companion.destroyInstance();
    }

    public static final ContactsDatabase getDatabase(Context context, String name) {
        return Companion.getDatabase(context, name);
    }

    public static final Migration getMigration2To3() {
        return migration2To3;
    }


    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Migration getMigration2To3() {
            return ContactsDatabase.getMigration2To3();
        }
        public final ContactsDatabase getDatabase(Context context, String name) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(name, "name");

            // For "user1" the file is "user1_contacts_database"; the name is used only when no
            // instance is cached.
            String dbName = name +"_contacts_database";
            Logger2.log("Database Name: " + dbName);

            ContactsDatabase tempInstance = ContactsDatabase.getInstance();
            if (tempInstance != null) {
                Logger2.log("Instance exists");
                return tempInstance;
            } else {
                Logger2.log("Creating new instance");
                synchronized (this) {
                    // Checked again under the lock, as another thread may have built the database
                    // after the unlocked check.
                    ContactsDatabase existing = ContactsDatabase.getInstance();
                    if (existing != null) {
                        return existing;
                    }
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // allowMainThreadQueries lifts Room's check against access from the main
                    // thread. Version 2 files use the migration, and any other path without a
                    // migration rebuilds the tables and loses their rows.
                    ContactsDatabase instance = Room.databaseBuilder(applicationContext, ContactsDatabase.class, dbName).allowMainThreadQueries().addMigrations(getMigration2To3()).fallbackToDestructiveMigration().build();
                    ContactsDatabase.setInstance(instance);
                    return instance;
                }
            }
        }

        public final void destroyInstance() {
            // Only drops the cached reference; the database object is not closed here.
            ContactsDatabase.setInstance(null);
        }

        public Companion() {
        }
    }



}
