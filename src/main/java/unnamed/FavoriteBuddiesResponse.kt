package unnamed

import org.json.JSONObject

/**
 * Body of the favorite buddies request: a JSON object holding the "favoriteData" array. It is kept
 * as a plain map, and [toString] gives it back as JSON text.
 */
class FavoriteBuddiesResponse : HashMap<String, Any?>() {
    override fun toString(): String = JSONObject(this as Map<*, *>).toString()
}
