/*
 * Function object that creates a new _TableLayout for the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object `$$Anko$Factories$Sdk27ViewGroup$TABLE_LAYOUT$1` : (Context) -> _TableLayout {
    override fun invoke(ctx: Context): _TableLayout = _TableLayout(ctx)
}
