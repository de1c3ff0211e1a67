/*
 * Function object that creates a new _ViewSwitcher for the given Context, nothing more.
 */
package org.jetbrains.anko

import android.content.Context

internal object `$$Anko$Factories$Sdk27ViewGroup$VIEW_SWITCHER$1` : (Context) -> _ViewSwitcher {
    override fun invoke(ctx: Context): _ViewSwitcher = _ViewSwitcher(ctx)
}
