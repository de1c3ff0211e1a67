/*
 * Builds one Timber debug tree lazily and plants it only on request.
 */
package com.github.tallalor.androidutil.misc

import timber.log.Timber

private val debugTreeLazy = lazy(LazyThreadSafetyMode.NONE) {
    Timber.DebugTree()
}

val debugTree: Timber.DebugTree get() = debugTreeLazy.value

fun initTimber(plantDebugTree: Boolean = false) {
    // Skips planting when any tree is already planted, so repeated calls add no duplicates. The
    // default false plants nothing.
    if (plantDebugTree && Timber.treeCount() == 0) {
        Timber.plant(debugTree)
        Timber.d("Timber initialized")
    }
}
