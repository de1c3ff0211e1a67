/*
 * Lists the virtual-meeting endpoints, each with a numeric method code and a relative URL template
 * whose %s slots are filled by getUrlWithParams, which can also append query parameters.
 */
package com.welsanor.virtualmeeting.network

import android.annotation.SuppressLint

enum class VirtualMeetingRequestAction(val method: Int, val actionUrl: String) {
    VIRTUAL_MEET_AUTO_DIAL_OUT(1, "post/virtualmeeting/virtualmeeting/%s/autodialout"),
    VIRTUAL_MEET_CREATE(1, "post/virtualmeeting/virtualmeeting/"),
    VIRTUAL_MEET_DELETE(1, "delete/virtualmeeting/virtualmeeting/%s"),
    VIRTUAL_MEET_FORM_VIEW(0, "get/virtualmeeting/virtualmeeting/view/form"),
    VIRTUAL_MEET_GET(0, "get/virtualmeeting/virtualmeeting/%s"),
    VIRTUAL_MEET_LIST(0, "get/virtualmeeting/virtualmeeting/view/list"),
    VIRTUAL_MEET_UPDATE(1, "put/virtualmeeting/virtualmeeting/%s");

    /**
     * Forwards the ids as format arguments and adds no query string.
     */
    fun getUrlWithParams(vararg params: String): String {
        return getUrlWithParams(params, null)
    }

    /**
     * String.format here uses the default locale.
     */
    @SuppressLint("DefaultLocale")
    fun getUrlWithParams(params: Array<out String>, queries: Map<String, Any>? = null): String {
        // An empty params array leaves the template as it is. VIRTUAL_MEET_GET with "42" gives
        // "get/virtualmeeting/virtualmeeting/42". Extra arguments are ignored, and a missing one
        // throws MissingFormatArgumentException.
        var url = if (params.isNullOrEmpty()) actionUrl else String.format(actionUrl, *params)

        if (!queries.isNullOrEmpty()) {
            var isFirstQuery = true
            val builder = StringBuilder(url)
            queries.forEach {
                if (isFirstQuery) {
                    builder.append("?")
                    isFirstQuery = false
                } else {
                    builder.append("&")
                }
                // Keys and values go in through toString with no URL encoding, in the map's
                // iteration order.
                builder.append(it.key).append("=").append(it.value)
            }
            url = builder.toString()
        }
        return url
    }
}
