package unnamed

import org.json.JSONObject

/**
 * Body of the profile request: a JSON object keyed by user name, each value holding that user's
 * profile fields. It is kept as a plain map, and [toString] gives it back as JSON text.
 */
class ProfileResponse : HashMap<String, Any?>() {
    override fun toString(): String = JSONObject(this as Map<*, *>).toString()
}
