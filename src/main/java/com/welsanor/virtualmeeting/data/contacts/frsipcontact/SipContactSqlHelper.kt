/*
 * Runs text searches over the user's contacts table and turns each result row into a BaseContact.
 * The shared helper is obtained through getInstance. search passes only the term to
 * getCursorInternal, which by default queries the readable database of the ContactsDatabase for
 * the current user address rather than this helper's own database. It matches the term against
 * SEARCH_COLUMNS, and fromCursor then reads a row by the column positions fixed in ALL_COLUMNS.
 */
package com.welsanor.virtualmeeting.data.contacts.frsipcontact

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import androidx.sqlite.db.SupportSQLiteDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.virtualmeeting.data.contacts.BaseContact

/**
 * Searches the user's contacts where the app keeps them: the contacts table of the user's
 * ContactsDatabase (`<user>_contacts_database`).
 */
class SipContactSqlHelper private constructor(private val context: Context) :
    SQLiteOpenHelper(context, TABLE_CONTACTS, null, DATABASE_VERSION) {

    companion object {
        const val TABLE_CONTACTS = "contacts"
        const val COLUMN_ID = "id"

        /**
         * Column order is the contract with fromCursor, which reads by index 0 to 5; adding,
         * removing or reordering entries here changes what each index means, so both must change
         * together.
         */
        val ALL_COLUMNS = arrayOf(
            COLUMN_ID, // must be first
            "FirstName",
            "LastName",
            "PhoneNumber",
            "MobileNumber",
            "Email"
        )

        private const val DATABASE_VERSION = 1
        /**
         * Columns a non-empty term is matched against; each entry adds one OR clause and one bound
         * argument to the query.
         */
        val SEARCH_COLUMNS = arrayOf("FirstName", "LastName", "PhoneNumber", "MobileNumber", "Email")

        private var instance: SipContactSqlHelper? = null

        @Synchronized
        fun getInstance(context: Context): SipContactSqlHelper {
            return instance ?: SipContactSqlHelper(context).also {
                instance = it
            }
        }

        /**
         * Expects a cursor already positioned on a row whose columns follow ALL_COLUMNS; null
         * values become empty strings in the returned contact.
         */
        fun fromCursor(cursor: Cursor, accountName: String): BaseContact {
            // @formatter:off
            val userId = cursor.getString(0)
            val firstName = cursor.getString(1)
            val lastName = cursor.getString(2)
            // Only a null phone number triggers the mobile fallback; an empty phone string is kept
            // as is.
            val phoneNumber = cursor.getString(3)

            // Fall back to the mobile number when there is no phone number
            val number = phoneNumber ?: cursor.getString(4)
            val email = cursor.getString(5)
            // @formatter:on

            val fullName = listOf(firstName, lastName).filter { !it.isNullOrEmpty() }.joinToString(" ")
            // fullName skips null or empty parts, so first "Jo" with last null gives "Jo", both
            // present gives "Jo Smith", and with neither it is empty.
            return BaseContact(
                accountName,
                userId ?: "", firstName ?: "", lastName ?: "",
                number ?: "", email ?: "", fullName
            )
        }
    }


    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        TODO("onUpgrade not implemented")
    }

    /**
     * Creates the full contacts schema only if it is absent; searches read just id and five of
     * these columns.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.run {
            val create =
                ("create table if not exists $TABLE_CONTACTS($COLUMN_ID text, FirstName text,LastName text,OtherName text,nameTitle text,Company " +
                        "text,Department text,JobTitle text,PhoneNumber text,MobileNumber text,OtherNumber text,SMSNumber text,Fax text,Email text,Location " +
                        "text,Buddy text,RingType text,owner text, recordType text, recordOwner text, firstNamePronunciation text, lastNamePronunciation text," +
                        "imUser text,uchat_fullname text,uchat_employee_type text,uchat_faculty text,uchat_department text,uchat_sty_pgm text," +
                        "uchat_sty_year text,uchat_sty_level text);")
            execSQL(create)
        }
    }

    /**
     * Uses every other default, so the query runs with DISTINCT, all of ALL_COLUMNS and no
     * ordering.
     */
    fun search(term: String?): Cursor {
        return getCursorInternal(term = term)
    }


    /**
     * Default arguments are evaluated on each call, so the ContactsDatabase lookup by user address
     * runs every time no database is passed in.
     */
    fun getCursorInternal(
        database: SupportSQLiteDatabase =
            ContactsDatabase.getDatabase(context, Profile.getUserAddress(context)).openHelper.readableDatabase,
        distinct: Boolean = true,
        table: String = TABLE_CONTACTS,
        columns: Array<String> = ALL_COLUMNS,
        term: String? = null,
        whereColumns: Array<String>? = SEARCH_COLUMNS,
        orderBy: String? = null,
    ): Cursor {
        // For term "jo" with SEARCH_COLUMNS, selection becomes "FirstName LIKE ? COLLATE NOCASE OR
        // ... OR Email LIKE ? COLLATE NOCASE" with five arguments "%jo%"; % or _ inside the term
        // also act as LIKE wildcards.
        var selection: String? = null
        var selectionArgs: Array<String>? = null

        // A null or empty term leaves selection null, so every distinct row of the table is
        // returned.
        if (term.isNullOrEmpty().not()) {
            // Throws IllegalStateException when a term is given but there are no columns to match
            // it against.
            checkNotNull(whereColumns) { "whereColumns cannot be null when term:$term is provided" }

            // Generate SQL where based on given fields
            selection = whereColumns.joinToString(" OR ") { "$it LIKE ? COLLATE NOCASE" }

            // Pad the given terms with % to enable LIKE search
            selectionArgs = Array(whereColumns.size) { "%$term%" }
        }

        // Build query
        return database.query(
            SQLiteQueryBuilder.buildQueryString(distinct, table, columns, selection, null, null, orderBy, null),
            selectionArgs ?: emptyArray()
        )
    }
}
