package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The legacy chat database (before messages moved to Room): its messages, group (muc_info) and
 * group member (muc_participants) rows, each kept per signed-in profile (owner). MessageMigration
 * copies them into the Room database of each profile and then empties these tables.
 */
public class ConnectionManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "chat_database";
    private static final int DATABASE_VERSION = 1;

    private static ConnectionManager instance;

    public static synchronized ConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context.getApplicationContext());
        }
        return instance;
    }

    private ConnectionManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS messages ("
                + "id TEXT, owner TEXT, fromWhom TEXT, fromJid TEXT, serverName TEXT, bodytext TEXT, "
                + "dateRec INTEGER, isIncoming INTEGER, isread INTEGER, state INTEGER, type INTEGER, "
                + "fid TEXT, fname TEXT, fsize INTEGER, ftype TEXT, attachmentType INTEGER, "
                + "latitude REAL, longitude REAL, mucActualSender TEXT, mucSenderServerName TEXT, "
                + "participants TEXT, replyto TEXT, systemMessage INTEGER, details TEXT, "
                + "is_live INTEGER, hotline_id TEXT)");
        // id, display name and server name are read by position by the migration, in this order.
        db.execSQL("CREATE TABLE IF NOT EXISTS muc_info ("
                + "id TEXT, displayName TEXT, serverName TEXT, owner TEXT, groupType INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS muc_participants ("
                + "row_id INTEGER, participant TEXT, serverName TEXT, isOwner INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /** How many legacy messages still wait to be migrated. */
    public int getPendingCount() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
