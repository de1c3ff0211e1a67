/*
 * Models a meeting attendee that is read from JSON, passed between Android components as a
 * Parcelable, and written back for upload. Decoding uses the generated serializer. Uploads go
 * through either uploadSerializer with a kotlinx JSON encoder or toJson with org.json. Both write
 * the same five fields and leave out id and attendeeAccessCode.
 */
package com.welsanor.virtualmeeting.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeStructure
import org.json.JSONException
import org.json.JSONObject
import unnamed.BooleanConverter
import unnamed.BooleanAsStringSerializer

/**
 * Attendee with BooleanAsStringSerializer.
 *
 * For use when deserializing from JSON
 */
@Serializable
@Parcelize
data class Attendee(
    @SerialName("attendee_name") val attendeeName: String?,
    @SerialName("attendee_email") val attendeeEmail: String? = null,
    @SerialName("attendee_number") val attendeeNumber: String? = null,
    @SerialName("attendee_role") val attendeeRole: AttendeeRole,
    @SerialName("attendee_autodialout")
    @Serializable(with = BooleanAsStringSerializer::class)
    var attendeeAutoDialOut: Boolean = false,
    val id: String? = null,
    @SerialName("attendee_access_code")
    val attendeeAccessCode: String? = null
) : Parcelable {

    /**
     * Element indices 0 to 4 in the descriptor are the numbers serialize refers to, so the two
     * must stay in the same order.
     */
    companion object {
        /**
         * Attendee serializer for uploading.
         *
         * For providing a custom serializer for json encoder
         */
        val uploadSerializer = object : KSerializer<Attendee> {
            override val descriptor: SerialDescriptor =
                buildClassSerialDescriptor("uploadSerializer") {
                    element<String>("attendee_name")
                    element<String>("attendee_email")
                    element<String>("attendee_number")
                    element<AttendeeRole>("attendee_role")
                    element<Boolean>("attendee_autodialout")
                }

            // Decoding delegates to the generated Attendee serializer, including BooleanAsStringSerializer
            // for attendee_autodialout.
            override fun deserialize(decoder: Decoder): Attendee {
                return Attendee.serializer().deserialize(decoder)
            }

            // Encoding writes only the five upload fields, in the form toJson gives them.
            override fun serialize(encoder: Encoder, value: Attendee) {
                encoder.encodeStructure(descriptor) {
                    // A null name, email or number is skipped, so the key is absent from the
                    // output rather than written as null.
                    value.attendeeName?.let { encodeStringElement(descriptor, 0, it) }
                    value.attendeeEmail?.let { encodeStringElement(descriptor, 1, it) }
                    value.attendeeNumber?.let { encodeStringElement(descriptor, 2, it) }
                    // The role is written through AttendeeRole's serializer as its string value,
                    // and auto dial-out is written on every call.
                    encodeSerializableElement(descriptor, 3, AttendeeRole, value.attendeeRole)
                    encodeSerializableElement(descriptor, 4, BooleanAsStringSerializer, value.attendeeAutoDialOut)
                }
            }
        }
    }

    /**
     * org.json's put removes the key when the value is null, so a null name, email or number is
     * left out, matching uploadSerializer; it throws JSONException if a put fails.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("attendee_name", attendeeName)
        .put("attendee_email", attendeeEmail)
        .put("attendee_number", attendeeNumber)
        .put("attendee_role", attendeeRole.value)
        .put("attendee_autodialout", BooleanConverter.toJsonValue(attendeeAutoDialOut))

}
