/*
 * Function object returning the larger of two ints, so (3, 7) gives 7.
 */
package com.github.tallalor.androidutil.math

import kotlin.math.max

private object MaxInt: (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = max(a, b)
}
