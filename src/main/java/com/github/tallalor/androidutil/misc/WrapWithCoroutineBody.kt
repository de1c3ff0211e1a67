/*
 * Runs pre, the suspend block, then post with the block's result; if the block throws, post is
 * skipped.
 */
package com.github.tallalor.androidutil.misc

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.wrapWithCoroutineBody(
    pre: (() -> Unit)?,
    block: suspend () -> Any?,
    post: ((Any?) -> Unit)?
) {
    pre?.invoke()

    block.invoke().also {
        post?.invoke(it)
    }

}
