package unnamed

import android.content.Context

/**
 * Whether the server still holds older messages of a conversation than those fetched so far, per
 * signed-in profile (its user address) and conversation. A conversation never fetched counts as
 * having more.
 */
object MessageHistory {

    private const val PREFERENCES = "com.welsanor.messaging.history"

    @JvmStatic
    fun canLoadMore(context: Context, profile: String, roomId: String): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(key(profile, roomId), true)

    /** Stored after each history page from the server, with whether older pages remain. */
    @JvmStatic
    fun saveStillFetchable(context: Context, profile: String, roomId: String, stillFetchable: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(key(profile, roomId), stillFetchable).apply()
    }

    private fun key(profile: String, roomId: String) = "$profile:$roomId"
}
