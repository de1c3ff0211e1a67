/*
 * Keeps saved login profiles in an SQLite table named profiles, one row per server and extension
 * pair, and converts between those rows and LoginCredentials objects. Reads go through
 * queryProfiles or getProfile and a cursor transformer. Writes go through toContentValues, which
 * encrypts a plain pin with DataCipher and stores it as text, and through insertOrUpdateProfiles,
 * which writes a whole batch in one transaction. A shared lock object serialises queries, inserts
 * and deletes on the one helper, and several methods close the database after use unless the
 * caller passed one in. onCreate builds schema version 2, and onUpgrade reads version 1 rows,
 * which held the pin in plain text, and rewrites them in the new form.
 */
package com.welsanor.frsiplibrary.profile

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import com.welsanor.frsiplibrary.utilities.crypto.DataCipher
import com.welsanor.frsiplibrary.utilities.isMainThread
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import unnamed.AppUtils
import unnamed.ByteText
import unnamed.Logger2

/**
 * Schema version 2 is passed to the helper; a database stored at a lower version reaches onUpgrade
 * with that old number.
 */
class DatabaseHandler(context: Context, name: String = "scheduleInfo") : SQLiteOpenHelper(context, name, null, 2) {
    /**
     * Used by toContentValues to encrypt plain pins, and handed to encrypt on the background path.
     */
    private val cryptor = DataCipher.factory.get(context)
    /**
     * Held by the query, insert and delete methods so only one of them uses the helper's database
     * at a time; several of them close that database when done, which would pull it from under a
     * concurrent caller.
     */
    private val lock = Object()

    companion object {
        private var instance: DatabaseHandler? = null

        // Synchronized so two threads cannot each build a helper, and built from the application
        // context so the shared instance holds no shorter-lived context.
        @Synchronized
        fun getInstance(context: Context): DatabaseHandler {
            if (instance == null) {
                instance = DatabaseHandler(context.applicationContext)
            }
            return instance!!
        }

        // Reads version 1 rows, where the pin sat in a plain "pin" column; a null pin becomes an
        // empty string, while a null server or extension throws and cursorToProfileList skips that
        // row.
        val ver1Transformer = { cursor: Cursor ->
            LoginCredentials(
                    cursor.getString(cursor.getColumnIndex("server"))!!,
                    cursor.getString(cursor.getColumnIndex("extension"))!!,
                    cursor.getString(cursor.getColumnIndex("pin")) ?: "",
                    cursor.getInt(cursor.getColumnIndex("id"))
            )
        }

        // Leaves the plain pin empty and decodes the stored pin_encrypted text back into its
        // encrypted form with ByteText; from_qr_code equal to 1 reads as true.
        val currentTransformer = { cursor: Cursor ->
            LoginCredentials(
                    cursor.getString(cursor.getColumnIndex("server"))!!,
                    cursor.getString(cursor.getColumnIndex("extension"))!!,
                    "",
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getInt(cursor.getColumnIndex("from_qr_code")) == 1,
                    cursor.getString(cursor.getColumnIndex("pin_encrypted"))?.let { ByteText.decode(it) }
            )
        }

        // Sorts by server name, then by extension: ("a","200") comes before ("b","100"), and
        // ("a","100") before ("a","200").
        private val serverExtensionOrder = Comparator<LoginCredentials> { o1, o2 ->
            val byServer = o1.serverName.compareTo(o2.serverName)
            if (byServer != 0) {
                return@Comparator byServer
            }
            return@Comparator o1.extension.compareTo(o2.extension)
        }

        // Puts the largest loginType first; loginType holds the row id after an insert, so ids 3,
        // 7, 5 come out as 7, 5, 3.
        private val idDescendingOrder = Comparator<LoginCredentials> { o1, o2 ->
            return@Comparator o2.loginType - o1.loginType
        }
    }

    init {
        // Opens the database right away so that creation and upgrades run here
        writableDatabase
    }

    fun getAllProfiles() = allProfilesByServer()

    fun allProfilesByServer(database: SQLiteDatabase? = null) = queryProfiles(database, serverExtensionOrder)

    fun allProfilesById() = allProfilesById(null)

    fun allProfilesById(database: SQLiteDatabase? = null) = queryProfiles(database, idDescendingOrder)

    /**
     * Server and extension are UNIQUE together in the table, so at most one row can match; an
     * empty result gives null.
     */
    fun getProfile(server: String, extension: String): LoginCredentials? {
        synchronized(lock) {
            val shouldClose = readableDatabase == null
            val cursor = readableDatabase.query(true, "profiles", arrayOf("*"), "server = ? AND extension = ?", arrayOf(server, extension), null, null, null, null)
            val result = cursorToProfileList(cursor, currentTransformer)
            cursor?.close()

            if (shouldClose) {
                readableDatabase.close()
            }

            return if (result.isEmpty()) null else result[0]
        }
    }

    /**
     * A passed-in database is used and left open; with none, the helper's readable database is
     * opened here and closed afterwards.
     */
    private fun queryProfiles(database: SQLiteDatabase? = null, comparator: Comparator<LoginCredentials>? = null): ArrayList<LoginCredentials> {
        val results = ArrayList<LoginCredentials>()
        synchronized(lock) {
            val shouldClose = database == null
            val db = database ?: readableDatabase
            var c: Cursor? = null
            try {
                // A failing query or read is logged and leaves the result empty rather than
                // throwing to the caller.
                c = db.rawQuery("SELECT *  FROM profiles", null)
                results.addAll(cursorToProfileList(c, currentTransformer))
            } catch (e: Exception) {
                Logger2.error("error allProfiles, " + e +
                        " \ncurrent instance: $this, stackTrace \n${AppUtils.stackTraceToString(Thread.currentThread().stackTrace)}")
            } finally {
                c?.close()
                if (shouldClose) {
                    db.close()
                }
            }

            // With no comparator the rows keep the order the query returned them in.
            if (comparator != null) {
                results.sortWith(comparator)
            }

            Logger2.info("allProfiles result size:${results.size}")
        }

        return results
    }

    private fun hasColumn(database: SQLiteDatabase, columnName: String, tableName: String = "profiles"): Boolean {
        val c = database.rawQuery("PRAGMA table_info($tableName)", null)
        c.use {
            while (c.moveToNext()) {
                val nameIndex = c.getColumnIndex("name")
                val name = c.getString(nameIndex)
                if (columnName.equals(name, true)) {
                    return true
                }
            }
        }
        return false
    }

    fun saveProfiles(profiles: List<LoginCredentials>): Int {
        return insertOrUpdateProfiles(profiles)
    }

    /**
     * Writes every profile inside one transaction and returns how many single inserts succeeded;
     * on success each profile's loginType is set to its row id.
     */
    fun insertOrUpdateProfiles(profiles: List<LoginCredentials>, database: SQLiteDatabase? = null): Int {
        synchronized(lock) {
            Logger2.info("addOrUpdateProfiles trying to add size:${profiles.size}")
            val shouldClose = database == null
            val db = database ?: writableDatabase
            var rowCount = 0
            db.beginTransaction()
            try {
                // One ContentValues is reused for every profile; toContentValues clears it before
                // filling it.
                val contentValues = ContentValues()
                for (p in profiles) {
                    try {
                        toContentValues(p, contentValues)
                        // With CONFLICT_REPLACE, a row that has the same id or the same server and
                        // extension is deleted and the new one inserted, so saving a known pair
                        // updates it rather than adding a second row.
                        val id = db.insertWithOnConflict("profiles", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
                        if (id.toInt() < 0) {
                            Logger2.error("Error inserting new profile into, result:$id ")
                        } else {
                            // The row id is written back so later deletes by loginType find this
                            // row.
                            p.loginType = id.toInt()
                            rowCount++
                            Logger2.info("profile insert or update success, id:${id.toInt()} $p")
                        }

                        if (p.encrypted) {
                            p.encrypted = false
                        }
                    } catch (e: Throwable) {
                        Logger2.error("error addOrUpdateProfiles add profile:$p error:$e")
                    }
                }

                if (rowCount != profiles.size) {
                    Logger2.error("not all addOrUpdateProfiles operation succeeded, expect:${profiles.size} vs actual:$rowCount")
                }

                // Only a fully written batch is committed; with 3 profiles and 2 good inserts the
                // transaction is not marked successful, endTransaction rolls all of them back, and
                // 2 is still returned.
                if (rowCount == profiles.size) {
                    db.setTransactionSuccessful()
                }
            } catch (e: Throwable) {
                Logger2.error("error addOrUpdateProfiles: $e")
            } finally {
                db.endTransaction()
                if (shouldClose) {
                    db.close()
                }
            }

            Logger2.info("addOrUpdateProfiles finished, should add/update size:${profiles.size}, actual:$rowCount")
            return rowCount
        }
    }

    fun saveProfile(profile: LoginCredentials?, remember: Boolean) = saveProfile(profile, remember, null)

    /**
     * A null profile only logs a warning and reports true; otherwise true means exactly one row
     * was written.
     */
    fun saveProfile(profile: LoginCredentials?, remember: Boolean, database: SQLiteDatabase? = null): Boolean {
        if (profile == null) {
            Logger2.warn("trying to remove a null logincredential object from the database? you crazy?")
            return true
        }
        // Clearing the pin and the encrypted pin makes toContentValues store a null pin_encrypted.
        if (!remember) {
            profile.pin = ""
            profile.encryptedPin = null
        }
        return insertOrUpdateProfiles(listOf(profile), database) == 1
    }

    /**
     * Fills the given ContentValues from the profile and returns the same object; the profile
     * itself may gain an encryptedPin here.
     */
    fun toContentValues(profile: LoginCredentials, values: ContentValues): ContentValues {
        values.clear()
        // Every written row is marked as default.
        values.put("is_default", 1)
        // A loginType of -1 means the profile has no row yet, so the id is left out and SQLite
        // assigns one to the INTEGER PRIMARY KEY.
        if (profile.loginType != -1) {
            values.put("id", profile.loginType)
        }
        values.put("server", profile.serverName)
        values.put("extension", profile.extension)
        // Encryption runs on the calling thread, so a call from the UI thread can stall it. A
        // blank pin with no encrypted pin stores null.
        if (profile.encryptedPin == null && !profile.pin.isBlank()) {
            if (isMainThread()) {
                Logger2.warn("none encrypted data detected, encrypting on main thread, this could result in stutter UI")
            }
            // The result is kept on the profile, so later writes of the same profile reuse it
            // instead of encrypting again.
            profile.encryptedPin = cryptor.encryptData(profile.pin.toByteArray(), null)
        }
        values.put("pin_encrypted", profile.encryptedPin?.let { ByteText.encode(it) })
        // The from_qr_code column is filled from rememberPin.
        values.put("from_qr_code", profile.rememberPin)
        Logger2.info("getting ContentValues from profile:$profile, result:$values")
        return values
    }

    /**
     * Creates or updates on existing profiles based on the given profiles.
     */
    fun addOrUpdateProfilesAsync(profiles: List<LoginCredentials>, database: SQLiteDatabase? = null, callback: ((profiles: List<LoginCredentials>, result: Int) -> Unit)? = null) {
        // Only encryption leaves the calling thread: when any profile needs a password, encrypt
        // runs it in the background and the insert then runs on the UI thread in its callback;
        // otherwise the insert runs at once on the calling thread.
        if (profiles.any { it.needsPassword }) {
            encrypt(profiles, cryptor) { list, encrypted ->
                Logger2.info("addOrUpdateProfilesAsync onFinished, size: $encrypted")
                val result = insertOrUpdateProfiles(list, database)
                callback?.invoke(list, result)
            }
        } else {
            val result = insertOrUpdateProfiles(profiles, database)
            callback?.invoke(profiles, result)
        }
    }

    /**
     * Drops any existing profiles table first, so a call on a filled database loses its rows.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS profiles")
        val createCommand = "CREATE TABLE IF NOT EXISTS profiles " +
                "( id INTEGER PRIMARY KEY, server TEXT, extension TEXT, pin_encrypted TEXT, " +
                "from_qr_code INTEGER DEFAULT 0, is_default INTEGER DEFAULT 0, UNIQUE(\"server\",\"extension\") );"
        db.execSQL(createCommand)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Logger2.info("onUpgrade oldVersion:$oldVersion, newVersion:$newVersion, mainThread:${isMainThread()}")
        // A database below version 1 has nothing worth keeping and is rebuilt empty.
        if (oldVersion < 1) {
            db.execSQL("DROP TABLE IF EXISTS profiles")
            onCreate(db)
            return
        }

        if (oldVersion < 2) {
            // The old rows are read before the table is renamed, while the version 1 columns are
            // still in place under the profiles name.
            val oldData = dumpCurrentData(db, oldVersion)
            // Any earlier backup table is removed so the rename cannot collide with it; a failed
            // rename is only logged.
            db.execSQL("DROP TABLE IF EXISTS profiles_old")
            try {
                db.execSQL("ALTER TABLE profiles RENAME TO profiles_old;")
            } catch (e: Exception) {
                Logger2.error("error executing ALTER TABLE profiles RENAME TO profiles_old;, error:$e")
            }
            onCreate(db)

            // The upgrading db is passed along so the insert neither opens nor closes the database
            // during the upgrade. On the UI thread, encryption moves to the background first, and
            // the later insert then opens its own database.
            if (isMainThread()) {
                addOrUpdateProfilesAsync(oldData, if (oldData.any { it.needsPassword }) null else db)
            } else {
                // Off the main thread the pins are encrypted inline by toContentValues while the
                // upgrade runs.
                insertOrUpdateProfiles(oldData, db)
            }
        }
    }

    /**
     * Turns each cursor row into a profile with the given transformer; a row that throws is logged
     * and skipped while the rest are kept, and an empty cursor gives an empty list. The caller
     * closes the cursor.
     */
    private fun cursorToProfileList(cursor: Cursor, transformer: (cursor: Cursor) -> LoginCredentials): List<LoginCredentials> {
        val list = ArrayList<LoginCredentials>()
        if (cursor.moveToFirst()) {
            do {
                val profile: LoginCredentials? = try {
                    transformer(cursor)
                } catch (e: Throwable) {
                    Logger2.error("Error cursorToProfileList transform(cursor): $e")
                    null
                }

                if (profile != null) {
                    list.add(profile)
                } else {
                    Logger2.error("Error cursorToProfileList unable to transform cursor to LoginCredentials")
                }
            } while (cursor.moveToNext())
        }
        return list
    }

    private fun version1Dump(db: SQLiteDatabase, table: String, orderByColumn: String = "id"): List<LoginCredentials> {
        // hasColumn checks the profiles table whatever table is passed here; without the column,
        // or on a query error, the dump is empty.
        if (hasColumn(db, orderByColumn)) {
            var c: Cursor? = null
            try {
                c = db.rawQuery("SELECT *  FROM $table order by $orderByColumn ASC;", null)
                return cursorToProfileList(c, ver1Transformer)
            } catch (e: Exception) {
                Logger2.error("version1Dump error:$e")
            } finally {
                c?.close()
            }

            return emptyList()
        } else {
            Logger2.error("Unable to version1Dump, Column $orderByColumn does not exist")
            return emptyList()
        }
    }

    /**
     * Deletes the rows whose ids match the profiles' loginType values in one transaction and
     * returns the number deleted.
     */
    fun deleteProfiles(lcs: List<LoginCredentials>): Int {
        var removed = 0
        synchronized(lock) {
            val db = writableDatabase
            var ids: String? = null
            try {
                // Profiles with loginType 3 and 7 give "3, 7", so the clause becomes "id IN (3,
                // 7)".
                ids = TextUtils.join(", ", lcs.map { it.loginType.toString() })
                db.beginTransaction()
                removed = db.delete("profiles", "id IN ($ids)", null)
                // The delete is kept only when every listed id matched; if only 1 of 2 rows was
                // found, the transaction rolls back, yet 1 is returned.
                if (removed == lcs.size) {
                    Logger2.info("deleteFromProfiles success $ids removedCount: $removed")
                    db.setTransactionSuccessful()
                } else {
                    Logger2.info("deleteFromProfiles failed $ids removedCount: $removed")
                }
            } catch (e: Throwable) {
                Logger2.error("deleteFromProfiles error: $e, removed:$removed")
            } finally {
                db.endTransaction()
                // Closes the helper's writable database even though getInstance shares the helper;
                // the next writableDatabase access reopens it.
                db.close()
            }
        }
        return removed
    }

    /**
     * True when at least one row had this id; an error is logged and gives false, and the database
     * is closed either way.
     */
    fun deleteProfile(lc: LoginCredentials): Boolean {
        synchronized(lock) {
            val db = writableDatabase
            try {
                return db.delete("profiles", "id= ${lc.loginType}", null) > 0
            } catch (e: Throwable) {
                Logger2.error("deleteFromProfiles error: $e, removed:0")
            } finally {
                db.close()
            }
        }
        return false
    }

    /**
     * Removes the rows with this extension on every server, and returns true even when none
     * matched; only a thrown error gives false.
     */
    fun deleteProfilesByExtension(extension: String): Boolean {
        synchronized(lock) {
            try {
                writableDatabase.execSQL("delete from profiles where extension = ?;", arrayOf<Any>(extension))
                return true
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Only versions 0 and 1 have a known layout to read; any other version yields an empty list.
     */
    fun dumpCurrentData(db: SQLiteDatabase, oldVersion: Int, table: String = "profiles"): List<LoginCredentials> {
        val result = if (oldVersion in 0..1) {
            version1Dump(db, table)
        } else emptyList()
        Logger2.info("finished dumping current data, version:$oldVersion, size:${result.size}")
        return result
    }

    /**
     * Encrypts the profiles that need a password on a background thread, then calls onFinished on
     * the UI thread with the same list; the count passed is the size of the whole list, not the
     * number encrypted.
     */
    fun encrypt(profiles: List<LoginCredentials>, cryptor: DataCipher, onFinished: ((profiles: List<LoginCredentials>, encryptedCount: Int) -> Unit)?) {
        profiles.doAsync {
            for (profile in profiles) {
                if (profile.needsPassword) {
                    profile.encryptPassword(cryptor)
                }
            }
            uiThread {
                onFinished?.invoke(profiles, profiles.size)
            }
        }
    }
}
