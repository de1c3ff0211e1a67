package com.welsanor.messaging.v2.data.source

/**
 * Argument order follows isParticipant: group uid first, then user uid.
 */
suspend fun MessageRepository.isParticipantExistsAsync(groupUid: Long, userUid: Long): Boolean {
    return isParticipant(groupUid, userUid)
}
