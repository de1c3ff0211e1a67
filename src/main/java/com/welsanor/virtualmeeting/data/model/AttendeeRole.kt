/*
 * Maps attendee roles to and from their wire strings. The companion doubles as the serializer, so
 * the enum is written as its value string rather than its constant name.
 */
package com.welsanor.virtualmeeting.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Describes an attendee's role in a meeting
 */
@Serializable(with = AttendeeRole.Companion::class)
enum class AttendeeRole(val value: String) {
    ORGANIZER("organizer"),
    ATTENDEE("attendee"),
    OTHER("other");

    companion object : KSerializer<AttendeeRole> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("AttendeeRoleSerializer", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): AttendeeRole {
            return fromValue(decoder.decodeString())
        }

        override fun serialize(encoder: Encoder, value: AttendeeRole) {
            encoder.encodeString(value.value)
        }

        fun fromValue(s: String): AttendeeRole {
            // Exact, case-sensitive match; any unknown string, such as "Organizer", becomes OTHER
            // instead of failing decoding.
            return values().firstOrNull { it.value == s } ?: OTHER
        }

    }
}
