package com.welsanor.messaging.v2.data.source

/**
 * Argument order follows isParticipantExists: group uid first, then user uid.
 */
suspend fun MessageRepository.isParticipantExistsAsync(groupUid: Long, userUid: Long): Boolean {
    return isParticipantExists(groupUid, userUid)
}
