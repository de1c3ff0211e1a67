package unnamed

import android.content.Context
import org.json.JSONArray

/**
 * Per-JID history of block sessions, kept in shared preferences: each entry is "start-end" in epoch
 * milliseconds ("start-" while the block is still open), the newest first.
 */
object BlockCache {
    private const val PREFERENCES = "block_cache"

    @JvmStatic
    fun get(context: Context, jid: String?): ArrayList<String> {
        val result = ArrayList<String>()
        val stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(jid, null)
            ?: return result
        val array = JSONArray(stored)
        for (i in 0 until array.length()) {
            result.add(array.getString(i))
        }
        return result
    }

    @JvmStatic
    fun put(context: Context, jid: String?, sessions: List<String>) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(jid, JSONArray(sessions).toString())
            .apply()
    }
}
