/*
 * Passes group id and server name, in that order, to isGroupExists.
 */
package com.welsanor.messaging.v2.data.source

suspend fun MessageRepository.isGroupExistsAsync(groupId: String, serverName: String): Boolean {
    return isGroupExists(groupId, serverName)
}
