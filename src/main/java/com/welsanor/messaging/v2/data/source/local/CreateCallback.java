/*
 * Writes a log line when Room first creates the database file, after the base Room callback has
 * run.
 */
package com.welsanor.messaging.v2.data.source.local;

import androidx.room.RoomDatabase;

import unnamed.Logger2;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class CreateCallback extends RoomDatabase.Callback {
    // Logs when Room creates the database.
    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        super.onCreate(db);
        Logger2.log("Room Database onCreate");
    }

    public CreateCallback() {
    }
}
