package com.welsanor.virtualmeeting

import org.joda.time.LocalDate
import org.json.JSONArray
import unnamed.Logger2
import java.util.Calendar

internal object Util {

    /**
     * Changes this [JSONArray] into an ordered [LinkedHashMap]. This assumes that
     * this [JSONArray] contains a `JSONArray` that contains 2 fields which are the build in
     * types of [JSONArray]. The [LinkedHashMap] will then take in this 2 fields, converting it
     * to a `String` using the [JSONArray.optString] method.
     *
     * If an element of this [JSONArray] is not a `JSONArray` then this will fail.
     */
    @JvmStatic
    @Suppress("MemberVisibilityCanBePrivate")
    fun JSONArray.toLinkedHashMap(map: LinkedHashMap<String, String>
                                  = LinkedHashMap<String, String>()): LinkedHashMap<String, String> {

        // Pairs go in array order. A repeated key keeps its first position but takes the later
        // value: [["a","1"],["b","2"],["a","3"]] gives {a=3, b=2}.
        val len = this.length()
        for (index in 0 until len) {
            /**
             * Find the array at this index. Then put the first value into
             * the [map] with the second as the value. Ignore it if the first or
             * second values are null.
             */
            optJSONArray(index).mapFirstTwoStrings { first, second -> map.put(first, second) }
        }

        // When a map is passed in, pairs are added to it and that same instance is returned.
        return map
    }

    /**
     * Calls [function] with the strings at the first and second indexes of this [JSONArray]
     * if neither of them is null, otherwise returns null. The order and existence of these
     * is not checked.
     */
    @JvmStatic
    fun <T> JSONArray.mapFirstTwoStrings(function: (String, String) -> T?)
            : T? {
        // optString turns non-string values into text, so [1, true] passes "1" and "true".
        val first: String? = this.optString(0, null)
        val second: String? = this.optString(1, null)
        return if (first != null && second != null) {
            function(first, second)
        } else null
    }

    /**
     * Returns [value] if it is not null and [fn] is either null or returns true
     * for it. Otherwise returns null.
     *
     * @param fn the optional check [value] has to pass.
     */
    fun <T : Any?> useWhen(value: T?, fn: (T.() -> Boolean)?): T? =
        if (value != null && if (fn != null) value.fn() else true)
            value
        else null

    /**
     * Returns this value if it passes [predicate], otherwise null.
     */
    fun <T> T.takeIfMatches(predicate: (T) -> Boolean): T? = if (predicate(this)) this else null

    /**
     * Appends a map to this [MutableMap] if and only if [value] is not null. If its null then
     * this will not do anything.
     *
     * @see [MutableMap.put]
     */
    @JvmStatic
    fun <T : Any> putIfNotNull(map: MutableMap<String, T>, key: String, value: T?) {
        // A null value leaves any existing entry for key unchanged; it is not removed.
        value?.let { map.put(key, it) }
    }


    private val today = LocalDate()
    private val todayCopy = LocalDate()
    private val calendar = Calendar.getInstance()
    private val calendarCopy = Calendar.getInstance()
    private val DEBUG = false

    @JvmOverloads
    fun logError(error: String, strict: Boolean = true) {

        // Always logs; throws only when both DEBUG and strict are true, so with DEBUG false it
        // never throws.
        Logger2.error(error)
        // Only throw if we are on debugging enabled and we're also strict on this error.
        if (DEBUG && strict) throw Exception(error)
    }
}
