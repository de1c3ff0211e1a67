/*
 * Maps each call type to the string it has on the wire, an optional field key and a localized
 * display name. The companion object is also the kotlinx serializer: it writes typeValue and reads
 * a value back by matching typeValue or the constant name. getTypeDisplayName looks up the string
 * resource that getDisplayNameResource picks.
 */
package com.welsanor.virtualmeeting.data.model

import android.content.Context
import com.welsanor.virtualmeeting.R
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = CallType.Companion::class)
enum class CallType(val typeValue: String, val typeFieldKey: String? = null) {
    MY_EXTENSION("Extension"),
    AUDIO_CONFERENCE("Conference", "conference"),
    VIDEO_CONFERENCE("Number", "guestallownumber"),
    SFBGatewayVMR("SFBGatewayVMR", "sfbgatewayvmr");

    fun getTypeDisplayName(context: Context): String {
        return context.getString(getDisplayNameResource(this))
    }

    companion object : KSerializer<CallType> {
        /**
         * Cached once, because values() builds a new array on every call and deserialize loops
         * over it.
         */
        val values: Array<CallType> = values()

        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(CallType::class.java.simpleName + "Serializer", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: CallType) {
            encoder.encodeString(value.typeValue)
        }

        // Matches the type value ignoring case, else falls back to the constant name
        override fun deserialize(decoder: Decoder): CallType {
            val string = decoder.decodeString()
            var type: CallType? = null
            for (t in values) {
                if (t.typeValue.equals(string, true)) {
                    type = t
                    break
                }
            }
            // valueOf is case-sensitive and throws IllegalArgumentException when nothing matches.
            // For example, "conference" matches AUDIO_CONFERENCE through its typeValue, while
            // "MY_EXTENSION" is found only through this fallback.
            return type ?: valueOf(string)
        }

        fun getDisplayNameResource(type: CallType): Int {
            // The when is exhaustive over the enum, so a new constant will not compile until it
            // gets a branch here.
            return when (type) {
                MY_EXTENSION -> R.string.vm_call_type_extension
                AUDIO_CONFERENCE -> R.string.vm_call_type_audio_conference
                VIDEO_CONFERENCE -> R.string.vm_call_type_video_conference
                SFBGatewayVMR -> R.string.vm_call_type_sfb
            }
        }
    }
}
