/*
 * Builds one User per map entry, caches each, then updates all in one batch.
 */
package com.welsanor.messaging.v2.data.source

import com.welsanor.messaging.v2.data.User

suspend fun MessageRepository.launchSyncNames(names: Map<String, Map<String, String>>) {
    val namesList = mutableListOf<User>()

    for ((userId, userNames) in names) {
        // Missing firstName, lastName or contactId keys become empty strings.
        val user = User(
            id = userId,
            firstName = userNames["firstName"] ?: "",
            lastName = userNames["lastName"] ?: "",
            externalIdentifier = userNames["contactId"] ?: ""
        )
        namesList.add(user)
        // Cache entries are written before updateUsers runs, so they stay even if it fails.
        MessageRepository.userCache.put(user.id, user)
    }

    updateUsers(namesList)
}
