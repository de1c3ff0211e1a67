package unnamed

import android.util.Base64

/**
 * Bytes kept in a text column or preference (the encrypted pin of a saved profile): Base64 text
 * without line breaks, and back.
 */
object ByteText {

    @JvmStatic
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @JvmStatic
    fun decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
}
