/*
 * Searches the device contacts provider by free text, and provides helpers to open, create and
 * label contacts. queryCursor checks READ_CONTACTS and calls queryContacts. That method splits the
 * text into words and turns each word into LIKE tests against getDefaultColumns or toColumnNames.
 * It then wraps the result with buildFilterClause. The returned Data rows are narrowed to the name
 * rows of the raw contacts from getRawContactIds and copied into a MatrixCursor, whose added
 * indexer column comes from normalizeKana over sort_key. getSortCode and isInRange provide the
 * ordered character comparisons that normalizeKana relies on.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.ContactsContract
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.ContactFilters
import androidx.core.content.ContextCompat

object ContactsQueryHelper {

    /**
     * Returns a WHERE fragment that selects every data row of any contact with at least one name
     * or phone row that has a display name and meets the requirement, so a contact found by its
     * number still yields its name row. An empty requirement drops that AND clause. Example:
     * requirement " (x LIKE '%a%')" gives "... IS NOT NULL AND ( (x LIKE '%a%')) AND (mimetype =
     * ... OR ...)".
     */
    fun buildFilterClause(requirement: String): String = "contact_id IN " +
            ("(SELECT DISTINCT " +
                    ContactsContract.Data.CONTACT_ID +
                    " FROM " +
                    "view_data" +
                    " data" +
                    " WHERE " +
                    "(1)" +
                    " AND " +
                    "(" +
                    ContactsContract.Data.DISPLAY_NAME +
                    " IS NOT NULL" +
                    " " +
                    (if (requirement.isNotEmpty()) ("AND (" + requirement + ")") else "") +
                    " AND " +
                    String.format(
                        "(%s = '%s' OR %s = '%s')",
                        "mimetype",
                        "vnd.android.cursor.item/name",
                        "mimetype",
                        "vnd.android.cursor.item/phone_v2"
                    ) +
                    ")" +
                    " ORDER BY " +
                    "phonebook_bucket" +
                    ", " +
                    "sort_key" +
                    ")")

    /*
     * Maps a leading hiragana or katakana character to the first hiragana of its row.
     */
    fun normalizeKana(sortKey: String?): String? {
        var sortKey: String? = sortKey
        // Null and empty keys are returned as they are.
        if (sortKey == null || sortKey.length == 0) {
            return sortKey
        }
        val first = sortKey.get(0)
        val code = getSortCode(first)
        // Only a first character between あ and ヴ is considered; because getSortCode keeps the
        // order of character codes, this is a plain code range check spanning both kana blocks.
        if (code < getSortCode('あ') || code > getSortCode('ヴ')) {
            return sortKey
        }

        // The four strings are parallel: for each index i, a[i]..k[i] is one hiragana row
        // including its voiced forms, and al[i]..kl[i] is the same row in katakana.
        val a = "あかさたなはまやらわ"
        val k = "おごぞどのぽもよろん"
        val al = "アカサタナハマヤラワ"
        val kl = "オゴゾドノポモヨロン"
        for (i in 0..9) {
            val ac = a.get(i)
            val kc = k.get(i)
            val alc = al.get(i)
            val klc = kl.get(i)
            // Row 0 also takes ヴ, which lies past ン and so falls in no katakana row. Example: "クマ"
            // starts with ク, which lies in カ..ゴ at i = 1, so the key becomes "かマ"; only the first
            // character changes.
            if ((isInRange(first, ac, kc)) || (isInRange(first, alc, klc)) || (i == 0 && isInRange(
                    first, 'ヴ', 'ヴ'
                ))
            ) {
                sortKey = replaceCharAt(0, ac, sortKey!!)
                break
            }
        }
        // The first matching row wins; a character inside the outer range that lies in no row
        // keeps its form.
        return sortKey
    }

    /**
     * Maps each selected filter column to the Data column searched for it, in the set's iteration
     * order; any other column becomes the SQL literal '', which a LIKE pattern matches only when
     * the search word is empty.
     */
    fun toColumnNames(customColumns: Set<ContactFilters.Column>): List<String> {
        val columns: MutableList<String> = ArrayList<String>()
        for (column in customColumns) {
            when (column) {
                ContactFilters.Column.nativeFirstName -> columns.add(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                ContactFilters.Column.nativeLastName -> columns.add(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                ContactFilters.Column.nativeNumber -> columns.add(ContactsContract.CommonDataKinds.Phone.NUMBER)
                ContactFilters.Column.phoneticFirstName -> columns.add(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)
                ContactFilters.Column.phoneticLastName -> columns.add(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)
                else -> columns.add("''")
            }
        }
        return columns
    }

    /**
     * Returns a copy with one character swapped; an index outside the string throws from the array
     * write.
     */
    fun replaceCharAt(index: Int, replace: Char, string: String): String {
        val chars = string.toCharArray()
        chars[index] = replace
        return String(chars)
    }

    /**
     * Inclusive on both ends and compared through getSortCode, so it agrees with comparing the
     * characters' codes directly.
     */
    fun isInRange(c: Char, start: Char, end: Char): Boolean {
        return getSortCode(c) >= getSortCode(start) && getSortCode(c) <= getSortCode(end)
    }

    /**
     * Runs the text search and, unless addIndexColumn is false, rebuilds the result as a
     * MatrixCursor. Returns null when the provider gives no cursor. With the flag off, the
     * provider's cursor comes back unfiltered, holding every data row of each matched contact.
     */
    fun queryContacts(
        context: Context, query: String = "",
        customColumns: Set<ContactFilters.Column> = emptySet(),
        addIndexColumn: Boolean = true
    ): Cursor? {
        // Fetched first so the copy loop can keep only the raw contact each contact takes its
        // display name from.
        val rawContactIds = getRawContactIds(context)

        var showCursor: Cursor? = null
        val contentResolver = context.getContentResolver()

        val contactData = query
        var requirement = " "
        val queryWords: ArrayList<String>
        // Text without a space becomes a single word, so an empty query yields the pattern '%%',
        // which matches any non-null value.
        if (contactData.contains(" ")) {
            queryWords = contactData.split(" ") as ArrayList<String>
        } else {
            queryWords = arrayListOf(contactData)
        }

        // With no custom columns the default field list is searched; otherwise only the mapped
        // columns are.
        val filterFields = if (customColumns.isEmpty())
            getDefaultColumns()
        else
            toColumnNames(customColumns)

        // Each word has its single quotes doubled and is wrapped as a quoted LIKE pattern.
        // Example: o'neil becomes '%o''neil%'.
        for (i in queryWords.indices) {
            queryWords.set(i, "'%" + queryWords.get(i).replace("'", "''") + "%'")
        }

        // Builds one parenthesised group per word, ORing every field. Example: words ann and 090
        // over fields a and b give " (a LIKE '%ann%' OR b LIKE '%ann%') AND (a LIKE '%090%' OR b
        // LIKE '%090%')".
        for (i in queryWords.indices) {
            val queryWord = queryWords.get(i)
            requirement += "("


            for (j in filterFields.indices) {
                requirement += (filterFields.get(j) + " LIKE " + queryWord)

                if (j != (filterFields.size - 1)) {
                    requirement += " OR " // not last item
                }
            }

            requirement += ")"

            if (i != (queryWords.size - 1)) {
                // The default search needs every word to match some field of the same data row,
                // because the subquery tests rows one at a time; a custom-column search accepts
                // any word.
                requirement += if (customColumns.isEmpty()) " AND " else " OR " // not last item
            }
        }

        Logger2.debug("Requirement = " + requirement)

        // Projection for both the raw result and the copy; the copy's columns are these in the
        // same order plus indexer.
        val fields =
            arrayOf<String?>(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.PHONETIC_NAME,
                "sort_key",
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.LOOKUP_KEY
            )

        // Sorted by sort_key, and the copy loop reads rows in this order, so the MatrixCursor
        // keeps it.
        val cursor: Cursor? = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            fields,
            buildFilterClause(requirement),
            null,
            "sort_key"
        )

        if (cursor == null || !addIndexColumn) {
            return cursor
        }

        // The copy keeps the source columns in order and appends indexer last, so an index read
        // from the source cursor addresses the same column in extraCopy.
        val newColumns: MutableList<String?> = ArrayList<String?>()
        for (i in 0..<cursor.getColumnCount()) {
            newColumns.add(cursor.getColumnName(i))
        }

        /*Append a new column "Indexer"*/
        newColumns.add("indexer")
        val extra = MatrixCursor(newColumns.toTypedArray())

        while (cursor.moveToNext()) {
            val mimeType =
                cursor.getString(cursor.getColumnIndex((ContactsContract.Data.MIMETYPE)))
            val rawContactIdIndex = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)
            val rawContactId: Int? =
                if (cursor.isNull(rawContactIdIndex)) null else cursor.getInt(rawContactIdIndex)
            // Only StructuredName rows of a name-source raw contact are kept, which drops phone
            // rows and the other raw contacts joined into the same contact; a null raw contact id
            // never passes.
            if ((mimeType != null && mimeType
                    == ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) && containsRawContactId(
                    rawContactIds, rawContactId
                )
            ) {
                // Columns not set below, such as the raw contact id and mimetype, stay null in the
                // copy.
                val extraCopy = arrayOfNulls<Any>(newColumns.size)

                val contactIdIndex = cursor.getColumnIndex((ContactsContract.Data.CONTACT_ID))
                val contactNameIndex = cursor.getColumnIndex((ContactsContract.Data.DISPLAY_NAME))
                val firstNameIndex = cursor.getColumnIndex((ContactsContract.Data.DATA2))
                val lastNameIndex = cursor.getColumnIndex((ContactsContract.Data.DATA3))
                val indexerIndex = extra.getColumnIndex("indexer")
                val lookupKeyIndex = cursor.getColumnIndex((ContactsContract.Data.LOOKUP_KEY))

                extraCopy[contactIdIndex] = cursor.getString(contactIdIndex)

                val displayName = cursor.getString(contactNameIndex)
                extraCopy[contactNameIndex] = displayName
                extraCopy[firstNameIndex] = cursor.getString(firstNameIndex)
                extraCopy[lastNameIndex] = cursor.getString(lastNameIndex)
                extraCopy[lookupKeyIndex] = cursor.getString(lookupKeyIndex)

                val phoneticNameIndex = cursor.getColumnIndex((ContactsContract.Data.PHONETIC_NAME))
                extraCopy[phoneticNameIndex] = cursor.getString(phoneticNameIndex)

                val sortKeyIndex = cursor.getColumnIndex("sort_key")
                extraCopy[sortKeyIndex] = cursor.getString(sortKeyIndex)

                // A non-blank sort_key feeds the indexer after kana normalization; otherwise the
                // display name is used unchanged. Example: sort_key "クマ" gives indexer "かマ".
                if (cursor.getString(cursor.getColumnIndex("sort_key")) != null
                    && !cursor.getString(
                        cursor.getColumnIndex("sort_key")
                    ).isBlank()
                ) {
                    val newSortKey: String? =
                        cursor.getString(cursor.getColumnIndex("sort_key"))
                    extraCopy[indexerIndex] = normalizeKana(newSortKey)
                } else {
                    extraCopy[indexerIndex] = cursor.getString(contactNameIndex)
                }

                extra.addRow(extraCopy)
            }
        }

        // The source cursor is closed here; the caller receives only the MatrixCursor.
        cursor.close()

        showCursor = extra

        return showCursor
    }

    /**
     * Collects, for every contact, the raw contact its display name comes from. Null ids are
     * skipped, duplicates collapse in the set, and a null cursor gives an empty set.
     */
    fun getRawContactIds(context: Context): Set<Int> {
        val rawContactIds: MutableSet<Int> = LinkedHashSet<Int>()

        val contentResolver = context.getContentResolver()

        val rawContactsQuery = arrayOf<String?>(ContactsContract.Contacts.NAME_RAW_CONTACT_ID)

        val cursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            rawContactsQuery,
            null,
            null,
            null
        )
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val rawContactIdIndex = cursor.getColumnIndex(
                    ContactsContract.Contacts.NAME_RAW_CONTACT_ID
                )
                val rawContactId: Int? =
                    if (cursor.isNull(rawContactIdIndex)) null else cursor.getInt(rawContactIdIndex)
                if (rawContactId != null) {
                    rawContactIds.add(rawContactId)
                }
            }
            cursor.close()
        }

        Logger2.debug("Number of raw contacts used for name = " + rawContactIds.size)

        return rawContactIds
    }

    /**
     * Lists the default fields and then filters them. The Phone.TYPE_* codes added as strings all
     * fail toIntOrNull and are removed, leaving only column names and the CASE expression. A
     * repeated entry such as DISPLAY_NAME_PRIMARY stays and simply repeats an OR test.
     */
    fun getDefaultColumns(): ArrayList<String> {
        val filterFields: ArrayList<String>
        val columnNames: ArrayList<String> = ArrayList<String>()
        columnNames.add(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_PRIMARY)
        //Phone fields
        columnNames.add(ContactsContract.CommonDataKinds.Phone.NUMBER)
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE)
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_HOME.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_ISDN.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_MMS.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_TELEX.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_WORK.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER.toString())
        columnNames.add(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM.toString())


        //Name fields
        // On a phone row data2 holds the numeric phone type, so it is searched on name rows only.
        columnNames.add("(CASE WHEN mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' THEN " + ContactsContract.CommonDataKinds.StructuredName.DATA2 + " END)")
        // For name rows, DATA5 holds the middle name and DATA3 the family name.
        columnNames.add(ContactsContract.CommonDataKinds.StructuredName.DATA5)
        columnNames.add(ContactsContract.CommonDataKinds.StructuredName.DATA3)
        columnNames.add(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)
        columnNames.add(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME)
        columnNames.add(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)
        columnNames.add(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_PRIMARY)
        columnNames.add(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_ALTERNATIVE)
        columnNames.add(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_SOURCE)

        // The type codes, the type column and the name source are numbers, not text: a digit would match them on every row.
        filterFields = columnNames.filterTo(ArrayList()) {
            it.toIntOrNull() == null && it != ContactsContract.CommonDataKinds.Phone.TYPE &&
                    it != ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_SOURCE
        }
        return filterFields
    }

    /**
     * A null id is never counted as present.
     */
    fun containsRawContactId(rawContactsList: Set<Int>, rawContactId: Int?): Boolean =
        rawContactId != null && rawContactsList.contains(rawContactId)

    /**
     * Returns null without the READ_CONTACTS permission, so callers must handle a missing cursor.
     * The search key and filters go to queryContacts as the query text and custom columns.
     */
    fun queryCursor(
        context: Context, search: ContactQuery = ContactQuery(), addIndexerColumn: Boolean = true
    ): Cursor? {
        Logger2.debug("Getting cursor")

        var cursor: Cursor? = null

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            cursor = queryContacts(
                context, search.searchKey, search.filters
            )
        }

        Logger2.debug("Finished. Count = " + (if (cursor != null) cursor.getCount() else null))

        return cursor
    }

    /**
     * Reads the contact id and lookup key at the cursor's current position, so the cursor must sit
     * on a row that has both columns. A null id returns without starting anything, and a
     * non-numeric id makes toLong throw. The extra asks the contacts editor to finish once a save
     * completes.
     */
    fun openContact(context: Context, contact: Cursor) {
        val openContact = Intent(Intent.ACTION_VIEW)
        val contactId = contact.getString(
            contact.getColumnIndex(
                ContactsContract.Data.CONTACT_ID
            )
        )

        if (contactId == null) {
            return
        }

        val lookUpKey = contact.getString(
            contact.getColumnIndex(
                ContactsContract.Data.LOOKUP_KEY
            )
        )
        val userUri = ContactsContract.Contacts.getLookupUri(contactId.toLong(), lookUpKey)

        openContact.setDataAndType(userUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
        openContact
            .putExtra("finishActivityOnSaveCompleted", true)

        context.startActivity(openContact)
    }

    /**
     * Returns a map from a localized label to a trimmed number for one contact. Because the label
     * text is the key, a later number with the same label replaces an earlier one; for example,
     * two mobile numbers leave only the one read last.
     */
    fun getPhoneNumberLabels(context: Context, contactId: String): Map<String, String> {
        val resolver = context.getContentResolver()
        val phones = arrayOf<String?>(
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
        )


        val phoneCursor = resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            phones,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
            arrayOf(contactId),
            null
        )

        val numbers = HashMap<String, String>()


        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                val phoneNumberIdx =
                    phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                // A missing NUMBER column logs an error and skips the row rather than failing.
                if (phoneNumberIdx == -1) {
                    Logger2.error("Phone Number not found for CONTACT_ID = " + contactId)
                    continue
                }

                val phoneNumber: String?
                if (phoneCursor.isNull(phoneNumberIdx)) {
                    // A null number becomes empty and is then dropped by the blank test.
                    phoneNumber = ""
                } else {
                    phoneNumber = phoneCursor.getString(phoneNumberIdx)
                }

                if (phoneNumber != null && !phoneNumber.isBlank()) {
                    val labelType =
                        phoneNumber.trim()

                    val labelIndex =
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                    val label: Int?
                    if (phoneCursor.isNull(labelIndex)) {
                        label = null
                    } else {
                        label = phoneCursor.getInt(labelIndex)
                    }
                    val labelValue: Int
                    // Provider type codes are folded into five label groups; a null type or an
                    // unlisted code falls to else, and the number is left out.
                    when (label) {
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> labelValue =
                            R.string.contact_view_work_number

                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MMS -> labelValue =
                            R.string.contact_view_mobile_number

                        ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MAIN,
                        ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT,
                        ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK,
                        ContactsContract.CommonDataKinds.Phone.TYPE_CAR,
                        ContactsContract.CommonDataKinds.Phone.TYPE_ISDN -> labelValue =
                            R.string.contact_view_phone_number

                        ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
                        ContactsContract.CommonDataKinds.Phone.TYPE_RADIO,
                        ContactsContract.CommonDataKinds.Phone.TYPE_TELEX,
                        ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD,
                        ContactsContract.CommonDataKinds.Phone.TYPE_OTHER ->
                            labelValue = R.string.contact_view_other_number

                        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
                        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
                        ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX -> labelValue =
                            R.string.contact_view_fax

                        // Work pager and custom types are labelled as a phone number only when the
                        // custom label equals addressbook_label, ignoring case; anything else,
                        // including a missing label, counts as other.
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER,
                        ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM -> {
                            val customLabelIndex =
                                phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)
                            val customLabel: String?
                            if (phoneCursor.isNull(customLabelIndex)) customLabel =
                                null
                            else customLabel = phoneCursor.getString(customLabelIndex)
                            labelValue = if (customLabel != null && customLabel
                                    .equals(
                                        context.getString(R.string.addressbook_label),
                                        ignoreCase = true
                                    )
                            ) R.string.contact_view_phone_number
                            else R.string.contact_view_other_number
                        }

                        else -> continue
                    }
                    numbers.put(context.getString(labelValue), labelType)
                }
            }

            phoneCursor.close()
        }

        return numbers
    }

    // Octal digits of the character code, read back as a decimal number
    fun getSortCode(ch: Char): Int {
        // This mapping keeps the order of character codes, since a larger code has more octal
        // digits or a larger digit at the first difference. Example: あ is code 12354, octal 30102,
        // returned as 30102.
        val s = Integer.toOctalString(ch.code)
        return s.toInt()
    }

    /**
     * Starts the system insert screen for a new raw contact with no fields prefilled.
     */
    fun openInsertContact(context: Context) {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        context.startActivity(intent)
    }
}
