package com.github.tallalor.androidutil.misc

import java.util.concurrent.atomic.AtomicInteger

private object SeedFactory: () -> AtomicInteger {
    /**
     * Each call gives a new counter starting at 1000, never shared.
     */
    override fun invoke(): AtomicInteger = AtomicInteger(1000)
}
