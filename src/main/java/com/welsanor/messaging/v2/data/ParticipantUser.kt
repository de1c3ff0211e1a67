/*
 * Pairs a participant record with its user; toString prints the user first.
 */
package com.welsanor.messaging.v2.data

import java.io.Serializable

data class ParticipantUser(var participant: Participant,
                           var user: User) : Serializable {

    override fun toString(): String {
        return "$user, $participant"
    }
}
