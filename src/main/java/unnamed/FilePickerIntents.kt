package unnamed

import android.content.Intent

/**
 * Intents that let the user pick a file of any type to send.
 */
object FilePickerIntents {
    @JvmStatic
    fun create(): Intent = Intent(Intent.ACTION_GET_CONTENT).apply {
        type = "*/*"
        addCategory(Intent.CATEGORY_OPENABLE)
    }
}
