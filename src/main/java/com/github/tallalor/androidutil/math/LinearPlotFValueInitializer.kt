/*
 * Value supplier that never returns a value, because every call throws NullPointerException.
 */
package com.github.tallalor.androidutil.math

private class LinearPlotFValueInitializer(
    private val outer: LinearPlotF
): () -> Float {
    override fun invoke(): Float = throw NullPointerException()
}
