/*
 * Lists meeting states, each with a lowercase value. The companion serializer writes the constant
 * name, and fromValue parses the constant name, so "ON_GOING" round-trips but "ongoing" is
 * rejected.
 */
package com.welsanor.virtualmeeting.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
enum class VirtualMeetingType(val value: String) {
    ON_GOING("ongoing"),
    EXPIRED("expired");

    companion object : KSerializer<VirtualMeetingType> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("VirtualMeetingTypeSerializer",
            PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: VirtualMeetingType) {
            encoder.encodeString(value.name)
        }

        override fun deserialize(decoder: Decoder): VirtualMeetingType =  fromValue(decoder.decodeString())

        fun fromValue(value: String): VirtualMeetingType {
            // Exact, case-sensitive lookup by name that throws IllegalArgumentException for any
            // other string.
            return valueOf(value)
        }
    }
}
