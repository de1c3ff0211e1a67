package com.welsanor.messaging.v2.data.source.local;

import androidx.room.RoomDatabase;

import unnamed.Logger2;
import unnamed.SupportSQLiteDatabase;

/**
 * Only logs. No rows are inserted, so a new database starts with empty tables.
 */
public final class CreateCallback extends RoomDatabase.Callback {
    // Logs when Room creates the database.
    @Override
    public void a(SupportSQLiteDatabase db) {
        super.a(db);
        Logger2.log("Room Database onCreate");
    }

    public CreateCallback() {
    }
}
