/*
 * Function object that creates a new _Toolbar for the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object `$$Anko$Factories$Sdk27ViewGroup$TOOLBAR$1` : (Context) -> _Toolbar {
    override fun invoke(ctx: Context): _Toolbar = _Toolbar(ctx)
}
