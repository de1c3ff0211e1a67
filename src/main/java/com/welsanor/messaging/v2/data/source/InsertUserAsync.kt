package com.welsanor.messaging.v2.data.source

import com.welsanor.messaging.v2.data.User

/**
 * Returns the result of insertUser, which need not be the passed instance.
 */
suspend fun MessageRepository.insertUserAsync(user: User): User {
    return insertUser(user) ?: user
}
