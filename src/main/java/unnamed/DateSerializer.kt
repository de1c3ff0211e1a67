/*
 * Converts Date values to and from text for kotlinx.serialization. It writes through
 * DateFormatter.format and reads with the same pattern, both in the device's default time zone.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A date in the virtual-meeting server's "yyyy-MM-dd HH:mm:ss" form (see [DateFormatter]).
 */
object DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("unnamed.DateSerializer", PrimitiveKind.STRING)

    /**
     * Locale.US keeps the digits ASCII whatever the user's locale; text that does not match the
     * pattern makes parse throw a ParseException.
     */
    override fun deserialize(decoder: Decoder): Date =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(decoder.decodeString())
            ?: throw IllegalArgumentException("not a date in the server's form")

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeString(DateFormatter.format(value) ?: "")
    }
}
