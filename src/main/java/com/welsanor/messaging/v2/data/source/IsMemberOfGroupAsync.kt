/*
 * Returns isMemberOfGroup's answer for the given group uid, unchanged.
 */
package com.welsanor.messaging.v2.data.source

suspend fun MessageRepository.isMemberOfGroupAsync(groupUid: Long): Boolean {
    return isMemberOfGroup(groupUid)
}
