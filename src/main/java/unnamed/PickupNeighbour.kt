package unnamed

import android.content.Context
import androidx.preference.PreferenceManager
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.settings.network.http.PickupNeighbourFetcher
import org.json.JSONArray
import org.json.JSONObject

/**
 * A member of the user's call pickup group: its extension and caller name. Dialing the dial prefix
 * followed by the suffix (the extension) picks up a call ringing there. The group is fetched from
 * the settings server (init, PickupGroupSelectionActivity) and kept in the preferences for the
 * dialer (load).
 */
class PickupNeighbour(val extension: String, val name: String) {

    fun getSuffix(): String = extension

    companion object {
        private const val KEY = "com.welsanor.key.pickup.neighbours"

        /**
         * The first time after sign-in, fetches the signed-in user's pickup group and stores all of
         * it; a group already stored (or chosen in PickupGroupSelectionActivity) is kept.
         */
        @JvmStatic
        fun init(context: Context) {
            val appContext = context.applicationContext
            val username = Profile.getUsername(appContext)
            if (username.isNullOrEmpty() ||
                PreferenceManager.getDefaultSharedPreferences(appContext).contains(KEY)) {
                return
            }
            PickupNeighbourFetcher.INSTANCE.fetchPickupNeighbours(appContext, username,
                object : PickupNeighbourFetcher.PickupNeighbourListener {
                    override fun onNeighbours(neighbours: List<PickupNeighbour>) {
                        save(appContext, neighbours)
                    }

                    override fun onFailure(error: String) {
                        Logger2.log("PickupNeighbour: %s", error)
                    }
                })
        }

        @JvmStatic
        fun save(context: Context, neighbours: List<PickupNeighbour>) {
            val array = JSONArray()
            for (neighbour in neighbours) {
                array.put(JSONObject().put("ext", neighbour.extension).put("name", neighbour.name))
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, array.toString()).apply()
        }

        /** The stored group, in the order it was fetched (by name). */
        @JvmStatic
        fun load(context: Context): List<PickupNeighbour> {
            val raw = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null) ?: return emptyList()
            val array = JSONArray(raw)
            return (0 until array.length()).map {
                val item = array.getJSONObject(it)
                PickupNeighbour(item.getString("ext"), item.getString("name"))
            }
        }
    }
}
