/*
 * Function object that creates a new _ScrollView for the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object `$$Anko$Factories$Sdk27ViewGroup$SCROLL_VIEW$1` : (Context) -> _ScrollView {
    override fun invoke(ctx: Context): _ScrollView = _ScrollView(ctx)
}
