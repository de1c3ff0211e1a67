/*
 * Holds a location attached to a message, keyed by inMessageId; every field, including isLive and
 * the coordinates, is kept as a string.
 */
package com.welsanor.messaging.v2.data

import java.io.Serializable

data class Location(var inMessageId: String = "",
                    var isLive: String = "",
                    var latitude: String = "",
                    var longitude: String = "") : Serializable {

    override fun toString(): String {
        return "Location(inMessageId = $inMessageId, isLive = $isLive, latitude = $latitude, longitude = $longitude)"
    }
}
