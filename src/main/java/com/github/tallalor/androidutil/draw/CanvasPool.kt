package com.github.tallalor.androidutil.draw

import android.graphics.Canvas

/**
 * factory of the canvas pool, instantiates a new Canvas
 *
 * return a canvas
 * */
internal object CanvasPool: () -> Canvas {
    /**
     * Each call returns a new Canvas with no bitmap attached.
     */
    override fun invoke(): Canvas = Canvas()
}
