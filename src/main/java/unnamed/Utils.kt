package unnamed

import android.content.Context
import com.welsanor.frsiplibrary.applications.FrsipApplication

/**
 * Chat screen helpers that depend on what the application offers.
 */
object Utils {

    /** A name for a heading: trimmed, each word starting with a capital. Null gives "". */
    @JvmStatic
    fun formatName(name: String?): String =
        name?.trim()?.split(Regex("\\s+"))?.joinToString(" ") { word ->
            word.replaceFirstChar { it.titlecase() }
        } ?: ""

    /** Group chats can be called as a conference when the application offers conferences. */
    @JvmStatic
    fun isGroupCallEnabled(context: Context): Boolean =
        (context.applicationContext as FrsipApplication).isConferenceEnabled

    @JvmStatic
    fun isPresenceEnabled(context: Context): Boolean =
        (context.applicationContext as FrsipApplication).isPresenceEnabled
}
