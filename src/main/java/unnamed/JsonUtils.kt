package unnamed

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON objects read into plain maps and lists (nested objects and arrays included, JSON null as
 * null).
 */
object JsonUtils {

    @JvmStatic
    fun mapFromJson(json: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = toPlain(json.get(key))
        }
        return map
    }

    private fun toPlain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> mapFromJson(value)
        is JSONArray -> (0 until value.length()).map { toPlain(value.get(it)) }
        else -> value
    }
}
