package unnamed

import com.welsanor.contacts.refactor.data.ContactFilters

/**
 * Parameters of one contact search: the text typed by the user, the columns it is matched against
 * (empty means the default columns) and the contact group the search is limited to (-1 for none).
 */
data class ContactQuery(
    val searchKey: String = "",
    val filters: Set<ContactFilters.Column> = emptySet(),
    val groupId: Int = -1
) {
    /** The search text, as the list view models read it. */
    val text: String
        get() = searchKey

    /** The search text, as the notify list reads it. */
    val term: String
        get() = searchKey

    /** The chosen columns, as the contact list reads them. */
    val presets: Set<ContactFilters.Column>
        get() = filters

    /** The chosen columns, as the notify list reads them. */
    val columns: Set<ContactFilters.Column>
        get() = filters
}
