/*
 * Keeps one process-wide Room database for corporate contacts, with the contact DAO and the schema
 * step from version 1 to 2. getDatabase builds the database once, under a lock on the companion,
 * and stores it in the volatile instance field. Later calls get that cached object back until
 * destroyInstance clears the field. The static methods forward to the companion, and the companion
 * reads back through the statics, so both paths share the one field.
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

public abstract class ContactsCorporateDatabase extends RoomDatabase {
    public abstract ContactDao contactDao();

    public static volatile ContactsCorporateDatabase instance;

    public static final Companion Companion = new Companion(null);

    // Schema 1 -> 2: contacts gain a group reference
    public static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Intrinsics.checkNotNullParameter(database, "database");
            // Existing rows receive -1 as their group id, because the new column is NOT NULL.
            database.execSQL("ALTER TABLE `contacts` ADD `groupId` INTEGER NOT NULL DEFAULT '-1' ");
        }
    };

    public static final ContactsCorporateDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(ContactsCorporateDatabase instance) {
        ContactsCorporateDatabase.instance = instance;
    }

    public static final void destroyInstance() {
        // Only the cached reference is cleared; the database object itself is not closed here.
        Companion.destroyInstance();
    }

    public static final ContactsCorporateDatabase getDatabase(Context context, String name) {
        return Companion.getDatabase(context, name);
    }

    public static final Migration getMigration1To2() {
        return migration1To2;
    }



    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Migration getMigration1To2() {
            return ContactsCorporateDatabase.getMigration1To2();


        }

        public final ContactsCorporateDatabase getDatabase(Context context, String name) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(name, "name");

            // The name matters only on the first build: for "user1" the file is
            // "user1_contacts_corporate_database", and while an instance is cached, any name
            // returns that same instance.
            String dbName = name + "_contacts_corporate_database";

            Logger2.log("Database Name: " + dbName);

            ContactsCorporateDatabase tempInstance = ContactsCorporateDatabase.getInstance();
            if (tempInstance != null) {
                Logger2.log("Instance exists");
                return tempInstance;
            } else {

                Logger2.log("Creating new instance");
                synchronized (this) {
                    // Checked again inside the lock, because another thread may have built the
                    // database between the unlocked check and entering this block.
                    ContactsCorporateDatabase existing = ContactsCorporateDatabase.getInstance();
                    if (existing != null) {
                        return existing;
                    }
                    // The application context is passed so the long-lived database does not keep a
                    // shorter-lived context, such as an activity, alive.
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // Upgrades from version 1 use the migration. Any other version path without a
                    // migration makes Room drop and recreate the tables, which loses the stored
                    // rows.
                    ContactsCorporateDatabase instance = Room.databaseBuilder(applicationContext, ContactsCorporateDatabase.class, dbName).addMigrations(getMigration1To2()).fallbackToDestructiveMigration().build();
                    ContactsCorporateDatabase.setInstance(instance);
                    return instance;
                }
            }
        }

        public final void destroyInstance() {
            ContactsCorporateDatabase.setInstance(null);
        }

        public Companion() {
        }
    }

}
