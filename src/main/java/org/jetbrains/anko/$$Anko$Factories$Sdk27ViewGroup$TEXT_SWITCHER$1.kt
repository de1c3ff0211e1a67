/*
 * Function object that creates a new _TextSwitcher for the given Context, nothing more.
 */
package org.jetbrains.anko

import android.content.Context

internal object `$$Anko$Factories$Sdk27ViewGroup$TEXT_SWITCHER$1` : (Context) -> _TextSwitcher {
    override fun invoke(ctx: Context): _TextSwitcher = _TextSwitcher(ctx)
}
