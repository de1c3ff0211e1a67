package com.welsanor.virtualmeeting.data.contacts

/**
 * A source of contacts, read by position among those matching its search filter of type [V].
 */
interface IContactProvider<out C : BaseContact, V> {
    /** Names the source; unique among the providers of one search. */
    val tableName: String

    var searchFilter: V

    /** Opens the source; later calls return at once. */
    suspend fun onInit()

    suspend fun getCount(): Int

    suspend fun getContact(index: Int): C

    suspend fun getContacts(start: Int = 0, count: Int = Integer.MAX_VALUE): List<C> {
        // Fetches one at a time in order, e.g. start 2, count 3 gets indices 2, 3, 4.
        val end = minOf(getCount().toLong(), start.toLong() + count).toInt()
        return (start until end).map { index -> getContact(index) }
    }
}
