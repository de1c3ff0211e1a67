package com.welsanor.virtualmeeting.util

import kotlinx.serialization.json.JsonBuilder

/**
 * Used as a Json builder block that sets explicitNulls to false, so null properties are left out.
 */
internal object JsonSkipNullConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.explicitNulls = false
    }
}
