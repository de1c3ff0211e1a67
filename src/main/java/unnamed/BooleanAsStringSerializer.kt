package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/**
 * A boolean the virtual-meeting server writes as a string ("1"/"0"), read also from "true"/"false"
 * and from a plain JSON boolean; written back as "1" or "0".
 */
object BooleanAsStringSerializer : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("unnamed.BooleanAsStringSerializer", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Boolean {
        val text = if (decoder is JsonDecoder) {
            decoder.decodeJsonElement().jsonPrimitive.content
        } else {
            decoder.decodeString()
        }
        return BooleanConverter.fromJsonValue(text)
    }

    override fun serialize(encoder: Encoder, value: Boolean) {
        encoder.encodeString(BooleanConverter.toJsonValue(value))
    }
}
