/*
 * Gives a package-name lookup and a wrapper that runs pre, then the suspend block, then post with
 * its result.
 */
package com.github.tallalor.androidutil.misc

import android.content.Context
import kotlinx.coroutines.CoroutineScope

fun getAppPackageName(context: Context): String {
    return context.packageName
}

suspend fun <T> CoroutineScope.wrapSuspendThrow(
    pre: (() -> Unit)?,
    post: ((T?) -> Unit)?,
    block: suspend () -> T
): T {
    pre?.invoke()

    val result = try {
        block()
    } catch (e: Throwable) {
        // When the block fails, post gets null and the same exception is then rethrown.
        post?.invoke(null)
        throw e
    }
    post?.invoke(result)
    return result
}
