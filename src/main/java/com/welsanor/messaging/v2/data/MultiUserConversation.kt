/*
 * Pairs one user uid with one conversation uid; several such pairs can tie many users to one
 * conversation.
 */
package com.welsanor.messaging.v2.data

import java.io.Serializable

data class MultiUserConversation(var userUid: Long,
                                 var conversationUid: Long) : Serializable {

    override fun toString(): String {
        return "MultiUserConversation(userUid = $userUid, conversationUid = $conversationUid)"
    }
}
