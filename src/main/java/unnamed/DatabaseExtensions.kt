package unnamed

import android.database.sqlite.SQLiteDatabase

/**
 * Runs block on this database when one is given (the caller keeps it open), else on a database
 * from create, which is closed again afterwards.
 */
inline fun <R> SQLiteDatabase?.useOrCreateAndClose(create: () -> SQLiteDatabase, block: SQLiteDatabase.() -> R): R {
    if (this != null) return block(this)
    val db = create()
    try {
        return block(db)
    } finally {
        db.closeDatabase()
    }
}

/** Closes the database unless there is none or it is already closed. */
fun SQLiteDatabase?.closeDatabase() {
    if (this != null && isOpen) close()
}
