/*
 * Declares data-access calls for contact groups. Its one default method empties the table, bulk
 * inserts the given groups and reads back every stored group.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.ContactGroup
import unnamed.Logger2

interface ContactGroupDao {

    suspend fun insertGroups(vararg groups: ContactGroup)

    fun getGroupsByParentId(parentId: Int): List<ContactGroup>

    fun getAllGroups(): List<ContactGroup>

    fun getGroupById(id: Int): ContactGroup?

    suspend fun getCount(): Int

    suspend fun deleteAll()

    /**
     * The returned list comes from getAllGroups, so it reflects the table after the insert rather
     * than echoing groups.
     */
    suspend fun cleanTableAndInsertAll(groups: List<ContactGroup>): List<ContactGroup> {
        Logger2.log("cleanTableAndInsertAll(groupListSize = ${groups.size})")
        deleteAll()
        insertGroups(*groups.toTypedArray())
        Logger2.log("Count = ${getCount()}")
        return getAllGroups()
    }
}
