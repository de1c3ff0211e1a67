/*
 * Declares the call-log Room database and hands out one shared object of it, through which callers
 * reach stored calls via callsDao.
 */
package com.welsanor.history.v2.data.source.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.welsanor.history.v2.model.CallLog;

import unnamed.CallsDao;

/**
 * Room database of the call history (one table, call_logs; CallDatabase_Impl). One process-wide
 * object, built on first use.
 */
@Database(entities = {CallLog.class}, version = 1, exportSchema = false)
public abstract class CallDatabase extends RoomDatabase {
    // Volatile so a thread that skips the lock still sees a fully built database once another
    // thread has stored it.
    private static volatile CallDatabase instance;

    public abstract CallsDao callsDao();

    public static CallDatabase getInstance(Context context) {
        CallDatabase result = instance;
        if (result == null) {
            synchronized (CallDatabase.class) {
                // Read again under the lock, because two threads may both have seen null and only
                // the first should build.
                result = instance;
                if (result == null) {
                    // Built on the application context so no Activity is held; a version change
                    // with no migration drops and recreates the table, losing stored calls.
                    result = Room.databaseBuilder(context.getApplicationContext(), CallDatabase.class, "call_history_database")
                            .fallbackToDestructiveMigration()
                            .build();
                    instance = result;
                }
            }
        }
        return result;
    }
}
