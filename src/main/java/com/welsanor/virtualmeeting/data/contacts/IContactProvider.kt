package com.welsanor.virtualmeeting.data.contacts

interface IContactProvider<out C : BaseContact, V> {
    suspend fun getContact(index: Int): C

    suspend fun getContacts(start: Int = 0, count: Int = Integer.MAX_VALUE): List<C> {
        // Fetches one at a time in order, e.g. start 2, count 3 gets indices 2, 3, 4.
        return (start until start + count).map { index -> getContact(index) }
    }
}
