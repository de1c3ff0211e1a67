/*
 * Runs pre, the suspend block, then post with its result; on a throw, post gets null and the
 * exception is rethrown.
 */
package com.github.tallalor.androidutil.misc

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.wrapWithCoroutineThrowBody(
    pre: (() -> Unit)?,
    block: suspend () -> Any?,
    post: ((Any?) -> Unit)?
) {
    pre?.invoke()
    val result = try {
        block.invoke()
    } catch (e: Throwable) {
        // A block that returns null also hands null to post, so post alone cannot tell failure
        // from a null result.
        post?.invoke(null)
        throw e
    }
    post?.invoke(result)
}
