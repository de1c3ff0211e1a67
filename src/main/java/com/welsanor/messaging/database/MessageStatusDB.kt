/*
 * Stores sent, delivered and read timestamps for chat messages in two SQLite tables, one for
 * single chats and one for group chats, keyed by message id and reporting user, and combines the
 * rows of a group message into one message state. Writes go through updateStatus: it reads the
 * current row, merges each time column by keeping the earlier value, inserts or updates inside a
 * transaction, reads the row back and then wakes the registered listeners on the main thread.
 * Reads go through queryStatuses, which borrows argument arrays from small pools and turns cursor
 * rows into MsgStatus objects through toList. One writable handle is opened at construction and
 * returned for every database request. The lock object serializes group evaluation and updates.
 */
package com.welsanor.messaging.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.frsiplibrary.utilities.isMainThread
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.ParticipantUser
import java.util.Date
import unnamed.Logger2
import unnamed.SingletonHolder
import unnamed.pool
import unnamed.safeClose

class MessageStatusDB(context: Context, name: String = "message_status.db", version: Int = 1) :
    SQLiteOpenHelper(context, name, null, version) {
    /**
     * Instances built through the companion use the default file name and version 1.
     */
    companion object : SingletonHolder<MessageStatusDB, Context>({ MessageStatusDB(it) }) {

        // Holds null. It is the default for times that are not given, and every `!=
        // nullLongDefault` check reads as "this time is set".
        @JvmStatic
        val nullLongDefault: Long? = null

        // Dropping before creating discards every stored row of the table.
        private fun recreateTable(tc: TableClass, database: SQLiteDatabase) {
            database.execSQL(dropTableSql(tc.tableName))
            database.execSQL(createTableSql(tc.tableName))
        }

        // Times are stored as epoch milliseconds, which MsgStatus turns into Date. SQLite treats
        // NULLs in a UNIQUE constraint as distinct, so rows with a NULL `by` never conflict with
        // each other.
        fun createTableSql(tableName: String): String {
            //(msg_id, by) = uniqueKey
            return "CREATE TABLE IF NOT EXISTS $tableName (" +
                "id INTEGER PRIMARY KEY autoincrement, " +
                "msg_id TEXT NOT NULL, " +
                "by TEXT, " +
                "sent INT, " +
                "delivered INT, " +
                "read INT, " +
                "UNIQUE(msg_id, by)" +
                ");"
        }

        fun dropTableSql(name: String): String {
            return "DROP TABLE IF EXISTS $name"
        }

        // One table row, where a null time means that stage has not been reported.
        data class MsgStatus(
            val type: TableClass,
            val databaseId: Long,
            val msgId: String,
            val byUser: String?,
            val sentDateL: Long?,
            val deliveredDateL: Long?,
            val readDateL: Long?
        ) {
            /**
             * Each Date is built once per instance on first access. LazyThreadSafetyMode.NONE
             * gives no guard if several threads read it at the same moment.
             */
            val sentDate: Date? by lazy(LazyThreadSafetyMode.NONE) { sentDateL?.let { Date(it) } }
            val deliveredDate: Date? by lazy(LazyThreadSafetyMode.NONE) { deliveredDateL?.let { Date(it) } }
            val readDate: Date? by lazy(LazyThreadSafetyMode.NONE) { readDateL?.let { Date(it) } }

            /**
             * Returns the furthest stage with a time set. READ is checked first, so a row with
             * only a read time reports READ.
             */
            val event: MsgStatusEvent?
                get() = when {
                    readDateL != nullLongDefault -> MsgStatusEvent.READ
                    deliveredDateL != nullLongDefault -> MsgStatusEvent.DELIVERED
                    sentDateL != nullLongDefault -> MsgStatusEvent.SENT
                    else -> null
                }

            /**
             * A stage counts only if every earlier stage is also set. For example, read set but
             * delivered null gives false for READ. SENT is always true, even with no sent time.
             */
            fun hasReached(event: MsgStatusEvent): Boolean {
                return when (event) {
                    MsgStatusEvent.READ -> readDateL != nullLongDefault && hasReached(MsgStatusEvent.DELIVERED)
                    MsgStatusEvent.DELIVERED -> deliveredDateL != nullLongDefault && hasReached(MsgStatusEvent.SENT)
                    MsgStatusEvent.SENT -> true
                }
            }

            /**
             * Compares the raw arguments with the stored values, nulls included. updateStatus uses
             * it to skip a write when the call repeats the stored times exactly.
             */
            fun hasDates(sentDateL: Long?, deliveredDateL: Long?, readDateL: Long?): Boolean {
                return this.sentDateL == sentDateL &&
                    this.deliveredDateL == deliveredDateL &&
                    this.readDateL == readDateL
            }
        }
    }

    /**
     * Read from the profile on first use. queryStatuses uses it to drop rows reported by the
     * current user.
     */
    private val mSelf: String by lazy(LazyThreadSafetyMode.NONE) { Profile.getUsername(context) }


    private val lock = Object()
    /**
     * Opening here runs onCreate or onUpgrade on the constructing thread. updateStatus swaps in a
     * fresh handle if this one has been closed.
     */
    private var database = super.getWritableDatabase()
    override fun getReadableDatabase() = database
    override fun getWritableDatabase() = database

    /**
     * Returns a MessageState value. Failed passes straight through. Any participant with no row,
     * no time or only a sent time yields Sent. Otherwise DELIVERED and READ each lower the result
     * to their value when it is smaller, so the result is the smallest of those values across
     * participants.
     */
    fun getGroupStatusById(context: Context, msgId: String, participants: List<ParticipantUser>, newStatus: MessageState): Int {
        synchronized(lock) {
            if (newStatus == MessageState.Failed) {
                return MessageState.Failed.value
            }
            var result = MessageState.ReadByRemote.value

            // Own rows are removed by comparing with the stored username, while participants are
            // filtered separately through isSelf.
            val statusList = queryStatuses(TableClass.GROUP_CHAT, msgId, excludeSelf = true)
            //filter self
            val filteredParticipant = if (participants.any { it.user.isSelf(context) })
                participants.filterNot { it.user.isSelf(context) }
            else
                participants

            val participantsCount = filteredParticipant.size

            // A count check only: rows from users outside the participant list can make the counts
            // match, so the loop still checks each participant.
            if (participantsCount > statusList.size) {
                Logger2.debug("getGroupStatus statusList.size:${statusList.size} participantsCount(excludeSelf):$participantsCount, msgId:$msgId")
                Logger2.debug("statusList: ${statusList.joinToString(transform = { it.byUser ?: "[null]" })}")
                Logger2.debug("filteredParticipant: ${filteredParticipant.joinToString(transform = { it.user.id })}")
                Logger2.debug("set stats to Sent")
                return MessageState.Sent.value
            }

            for (p in filteredParticipant) {
                // Rows are matched by the reporting user being equal to the participant's user id.
                val s = statusList.firstOrNull { s -> s.byUser == p.user.id }
                if (s == null) {
                    result = MessageState.Sent.value
                    return result
                }
                // A row whose three times are all null counts as Sent.
                var status = s.event ?: return MessageState.Sent.value
                when (status) {
                    MsgStatusEvent.SENT -> {
                        result = MessageState.Sent.value
                        Logger2.debug("getGroupStatus result is %d", result)
                        return result
                    }
                    MsgStatusEvent.DELIVERED -> {
                        if (result > MessageState.ReceivedByRemote.value)
                            result = MessageState.ReceivedByRemote.value
                    }
                    MsgStatusEvent.READ -> {
                        if (result > MessageState.ReadByRemote.value)
                            result = MessageState.ReadByRemote.value
                    }
                }
            }
            Logger2.debug("getGroupStatus result is %d", result)
            return result
        }
    }


    /**
     * The same as updateStatus with notification left on.
     */
    fun updateStatusAndNotify(
        table: TableClass,
        msgId: String,
        byUser: String?,
        includeSelf: Boolean = false,
        database: SQLiteDatabase? = null,
        sentDateL: Long? = nullLongDefault,
        deliveredDateL: Long? = nullLongDefault,
        readDateL: Long? = nullLongDefault
    ): MsgStatus {
        return updateStatus(table, msgId, byUser, includeSelf, database, sentDateL, deliveredDateL, readDateL, false)
    }

    /**
     * Takes both the instance monitor and lock. The instance monitor is also the one that guards
     * the listener list.
     */
    @Synchronized
    fun updateStatus(
        table: TableClass,
        msgId: String,
        byUser: String?,
        includeSelf: Boolean = false,
        database: SQLiteDatabase? = null,
        sentDateL: Long? = nullLongDefault,
        deliveredDateL: Long? = nullLongDefault,
        readDateL: Long? = nullLongDefault,
        disableNotify: Boolean = false
    ): MsgStatus  {
        // Both are set inside the transaction block. They drive the notification and the fallback
        // result returned after it.
        var affected = false
        var id = -1L
        val result = synchronized(lock) {
            val db = database ?: writableDatabase
            // A closed handle, whether our own or one passed in, is replaced by a freshly opened
            // writable database, which becomes the cached handle.
            val openDb = if(db.isOpen) db else super.getWritableDatabase().apply {
                this@MessageStatusDB.database = this
            }
            // With our own handle the transaction is exclusive. A handle passed in gets a
            // non-exclusive (immediate) transaction.
            if (database == null) {
                openDb.beginTransaction()
            } else {
                openDb.beginTransactionNonExclusive()
            }
            try {
                // The ContentValues goes back to the pool cleared. The block's value is the
                // re-read row, and if that is null the elvis branch builds a MsgStatus from the
                // arguments and id.
                contentValuePool.use { contentValues ->
                    val current = findFirstStatus(table, msgId, byUser, openDb)
                    //if current == null, then we put what ever to db, if not just update the values:
                    //sent time: min(old, new)
                    //delivery time: min(old, new)
                    //read time: min(old, new)
                    contentValues.put("msg_id", msgId)
                    // An empty user id writes no `by` value.
                    if (!byUser.isNullOrEmpty())
                        contentValues.put("by", byUser)

                    // Keeps the earlier time, treating a stored zero as unset. For example, old 0
                    // and new 500 gives 500; old 900 and new 500 gives 500; old 500 and new 900
                    // gives 500. A null new time keeps the old value, which may itself be null.
                    fun putStatusTime(column: String, newTime: Long?, oldTime: Long?) {
                        if ((oldTime == null || oldTime == 0L) && newTime != null       //old is null or zero <-- (and new isn't null)
                            || newTime != null && oldTime != null && oldTime > newTime        //or old > new (new before old)
                        ) {
                            contentValues.put(column, newTime)
                        } else {
                            contentValues.put(column, oldTime)
                        }
                    }
                    putStatusTime("sent", sentDateL, current?.sentDateL)
                    putStatusTime("delivered", deliveredDateL, current?.deliveredDateL)
                    putStatusTime("read", readDateL, current?.readDateL)

                    // REPLACE resolves a clash on UNIQUE(msg_id, by) by deleting the clashing row
                    // first.
                    if (current == null) {
                        id = openDb.insertWithOnConflict(table.tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
                        affected = true
                    } else if (!current.hasDates(sentDateL, deliveredDateL, readDateL)) {
                        // Without a user id, the update touches every row with this message id.
                        val whereClause = if (!byUser.isNullOrEmpty())
                            "msg_id=? AND by=?"
                        else
                            "msg_id=?"
                        val whereArgs = if (!byUser.isNullOrEmpty())
                            arrayOf(msgId, byUser)
                        else
                            arrayOf(msgId)
                        val rowChanged = openDb.updateWithOnConflict(
                            table.tableName, contentValues, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE
                        )
                        id = current.databaseId
                        // Notification is only wanted if SQLite reports a changed row.
                        affected = rowChanged != 0
                    } else {
                        affected = false
                    }

                    // Reading the row back returns the merged values actually stored.
                    findFirstStatus(table, msgId, byUser, openDb)
                }.also {
                    // Reached only if the block did not throw; otherwise endTransaction rolls the
                    // work back.
                    openDb.setTransactionSuccessful()
                }
            } finally {
                openDb.endTransaction()
            }
        } ?: MsgStatus(
            table,
            id,
            msgId,
            byUser,
            sentDateL,
            deliveredDateL,
            readDateL
        )
        // Fires only when a row was inserted or changed, and only if the caller did not disable
        // it.
        if (affected && !disableNotify)
            notifyDataChanged()
        return result
    }

    /**
     * Takes no lock. Any exception is printed and an empty list is returned.
     */
    fun queryStatuses(
        table: TableClass,
        msgId: String,
        byUser: String? = null,
        excludeSelf: Boolean = true,
        limit: Int = -1,
        database: SQLiteDatabase? = null
    ): List<MsgStatus> {
        val db = database ?: readableDatabase
        // Two-slot arrays are used when filtering by user, and one-slot arrays for the message id
        // alone.
        val handle = if (!byUser.isNullOrEmpty()) stringPairArrayPool.acquire() else singleStringArrayPool.acquire()
        val selectionArgs = handle.get()
        val selection: String
        if (!byUser.isNullOrEmpty()) {
            selectionArgs[0] = msgId
            selectionArgs[1] = byUser
            selection = "msg_id=? AND by=? "
        } else {
            selectionArgs[0] = msgId
            selection = "msg_id=?"
        }
        return try {
            val cursor = queryTable(db, table.tableName, selection, selectionArgs)
            // the arguments are copied by the query, so the array can go back to the pool
            handle.release()
            // The cursor is closed by toList. With limit 1 at most one row is mapped.
            cursor.toList(table, selfCloseCursor = true, start = 0, limit = limit, transform = mCursorToMsgStatus)
                .let {
                    if (excludeSelf)
                        it.filter { it.byUser != mSelf }
                    else
                        it
                }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Each pool keeps up to 3 objects. String arrays are not cleared on return because every
     * borrower overwrites their slots.
     */
    private val contentValuePool = pool<ContentValues>(
        objectFactory = { ContentValues() },
        maxPoolSize = 3,
        onRecycle = { clear() }
    )

    private val singleStringArrayPool = pool<Array<String>>(
        maxPoolSize = 3,
        objectFactory = { arrayOf("") }
    )
    private val stringPairArrayPool = pool<Array<String>>(
        maxPoolSize = 3,
        objectFactory = { arrayOf("", "") }
    )

    override fun onCreate(db: SQLiteDatabase) {
        recreateTable(TableClass.SINGLE_CHAT, db)
        recreateTable(TableClass.GROUP_CHAT, db)
    }

    /**
     * Any version change drops both tables, so all stored statuses are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        recreateTable(TableClass.SINGLE_CHAT, db)
        recreateTable(TableClass.GROUP_CHAT, db)
    }

    /**
     * NULL time columns become null. A NULL `by` comes back from getString as null.
     */
    private val mCursorToMsgStatus: (Cursor, TableClass) -> MsgStatus = { cursor, table ->
        val id = cursor.getLong(cursor.getColumnIndex("id"))
        val msgId = cursor.getString(cursor.getColumnIndex("msg_id"))
        val userId = cursor.getString(cursor.getColumnIndex("by"))
        val sentColumnIndex = cursor.getColumnIndex("sent")
        val sentTime = if (cursor.isNull(sentColumnIndex))
            null
        else
            cursor.getLong(sentColumnIndex)
        val deliveredColumnIndex = cursor.getColumnIndex("delivered")
        val deliveredTime = if (cursor.isNull(deliveredColumnIndex))
            null
        else
            cursor.getLong(deliveredColumnIndex)
        val readColumnIndex = cursor.getColumnIndex("read")
        val readTime = if (cursor.isNull(readColumnIndex))
            null
        else
            cursor.getLong(readColumnIndex)
        MsgStatus(
            table,
            id,
            msgId,
            userId,
            sentTime,
            deliveredTime,
            readTime
        )
    }

    /**
     * A DISTINCT query over all columns with no ordering, so which row comes "first" is whatever
     * order SQLite returns.
     */
    fun queryTable(database: SQLiteDatabase, table: String, selection: String, selectionArgs: Array<String>): Cursor {
        return database.query(true, table, null, selection, selectionArgs, null, null, null, null)
    }

    /**
     * Own rows are kept here so updateStatus can find and merge them.
     */
    private fun findFirstStatus(
        tc: TableClass, msgId: String, userId: String?, database: SQLiteDatabase
    ): MsgStatus? {

        return queryStatuses(tc, msgId, userId, excludeSelf = false, limit = 1, database = database).firstOrNull()
    }


    private val mMainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs the action immediately on the main thread; otherwise it is posted to the main looper.
     */
    private fun dispatchToMain(action: () -> Unit) {
        Logger2.debug("dispatchToMain, isOnMainThread:${isMainThread()}")
        if (isMainThread()) {
            action()
        } else {
            mMainHandler.post(action)
        }
    }

    private val listeners = ArrayList<() -> Unit>()

    fun notifyDataChanged() {
        dispatchToMain {
            Logger2.debug("notifyDataChanged, main:${isMainThread()}, threadName:${Thread.currentThread().name}")
            // The list is copied under the monitor, so listeners can add or remove themselves
            // while the copy is being iterated.
            synchronized(this@MessageStatusDB) { listeners.toList() }.forEach { it() }
        }
    }

    @Synchronized
    fun addListener(listener: () -> Unit) {
        // Duplicates are detected with equals, which for lambdas usually means the same instance.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }


    @Synchronized
    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Maps rows starting at start into a list, stopping at limit rows or the end, where -1 means
     * no limit.
     */
    private fun <T> Cursor.toList(
        tableClass: TableClass,
        selfCloseCursor: Boolean = true,
        start: Int = 0,
        limit: Int = -1,
        transform: (Cursor, TableClass) -> T
    ): List<T> {
        // Rejects negative limits other than -1.
        require(limit == -1 || limit >= 0)
        val totalCount = count

        // moveToPosition fails on an empty cursor or when start is past the end.
        if (!moveToPosition(start) || limit == 0) {
            if (selfCloseCursor) safeClose()
            return emptyList()
        }
        val result = ArrayList<T>(totalCount)
        try {
            // For example, start 0, limit 1 and 5 rows give max 1, so one row is added before i
            // reaches 1. Limit -1 reads all 5.
            val max = if (limit == -1) totalCount
            else Math.min(start + limit, totalCount)
            var i = start
            do {
                result.add(transform(this, tableClass))
                if (!moveToNext()) break
                i += 1
            } while (i < max)
        } catch (e: Exception) {
            // A failed row ends the loop, and the rows mapped so far are still returned.
            Logger2.error(e)
        } finally {
            if (selfCloseCursor) safeClose()
        }
        return result
    }

    /**
     * Each tableName is used directly as the SQL table name.
     */
    enum class TableClass(val tableName: String) {
        SINGLE_CHAT("single_chat"),
        GROUP_CHAT("group_chat");
    }

    /**
     * Each colValue equals its time column name in the schema.
     */
    enum class MsgStatusEvent(val colValue: String) {
        SENT("sent"),
        DELIVERED("delivered"),
        READ("read");

        /**
         * Compares declaration order SENT < DELIVERED < READ. For example,
         * READ.isAtLeast(DELIVERED) is 2 - 1 >= 0, which is true.
         */
        fun isAtLeast(comparedTo: MsgStatusEvent) = ordinal - comparedTo.ordinal >= 0

        companion object {
            /**
             * Caches the enum array once, so callers do not get a new copy from each values()
             * call.
             */
            @JvmStatic
            val values: Array<MsgStatusEvent> = values()
        }
    }

}
