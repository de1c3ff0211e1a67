/*
 * Function object that creates a new _ViewAnimator for the given Context, nothing more.
 */
package org.jetbrains.anko

import android.content.Context

internal object `$$Anko$Factories$Sdk27ViewGroup$VIEW_ANIMATOR$1` : (Context) -> _ViewAnimator {
    override fun invoke(ctx: Context): _ViewAnimator = _ViewAnimator(ctx)
}
