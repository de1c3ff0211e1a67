/*
 * Function object that creates a new _TableRow for the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object `$$Anko$Factories$Sdk27ViewGroup$TABLE_ROW$1` : (Context) -> _TableRow {
    override fun invoke(ctx: Context): _TableRow = _TableRow(ctx)
}
