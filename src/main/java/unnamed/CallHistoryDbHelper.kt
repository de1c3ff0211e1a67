package unnamed

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import com.welsanor.history.v2.data.source.local.CallDatabase

/**
 * Direct, blocking access to the call history table (call_logs of CallDatabase) for checks that
 * run outside the Room DAO: whether an account has any calls, and wiping all rows. open() must
 * come before the queries; close() drops the handle again (the database itself stays open for
 * the rest of the app).
 */
class CallHistoryDbHelper(private val context: Context) {

    private var database: SupportSQLiteDatabase? = null

    fun open() {
        database = CallDatabase.getInstance(context).openHelper.writableDatabase
    }

    /** Whether [owner] (a user address, see CallLog.getAccountId) has at least one call logged. */
    fun hasRecords(owner: String): Boolean {
        val db = database ?: throw IllegalStateException("CallHistoryDbHelper is not open")
        db.query("SELECT COUNT(*) FROM call_logs WHERE owner = ?", arrayOf<Any>(owner)).use { cursor ->
            return cursor.moveToFirst() && cursor.getInt(0) > 0
        }
    }

    /** Deletes the calls of every account. */
    fun clear() {
        val db = database ?: throw IllegalStateException("CallHistoryDbHelper is not open")
        db.delete("call_logs", null, null)
    }

    fun close() {
        database = null
    }
}
