/*
 * Links a user uid to a group uid with an admin flag; uid is the record's own key, and every id
 * defaults to 0.
 */
package com.welsanor.messaging.v2.data

import java.io.Serializable

data class Participant(var userUid: Long = 0,
                       var groupUid: Long = 0,
                       var isAdmin: Boolean = false,
                       var uid: Long = 0) : Serializable {

    override fun toString(): String {
        return "Participant(uid = $uid, groupUid = $groupUid, userUid = $userUid, isAdmin = $isAdmin)"
    }
}
