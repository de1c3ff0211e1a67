/*
 * Factory that creates a fresh java.util.Random instance on every call.
 */
package com.github.tallalor.androidutil.math

import java.util.Random

private object RandomFactory: () -> Random {
    override fun invoke(): Random = Random()
}
