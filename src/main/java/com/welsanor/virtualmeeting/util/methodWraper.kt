/*
 * Runs pre, then block in this scope, then passes block's result to post. If block throws, post is
 * skipped.
 */
package com.welsanor.virtualmeeting.util

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.methodWrapperCoroutine(
    pre: (() -> Unit)? = null,
    block: suspend CoroutineScope.() -> Any?,
    post: ((Any?) -> Unit)? = null
) {
    pre?.invoke()
    val res = this.block()
    post?.invoke(res)
}
