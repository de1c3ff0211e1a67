package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The legacy messaging database that held the structured system messages (tbSystemMessage: id,
 * fromJid, type, details, comma-separated participants). MessageMigration reads it once and then
 * empties the table.
 */
public class LegacyDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "messaging_database";
    private static final int DATABASE_VERSION = 1;

    public LegacyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS tbSystemMessage ("
                + "id TEXT, fromJid TEXT, type INTEGER, details TEXT, participants TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public SQLiteDatabase open() {
        return getWritableDatabase();
    }
}
