package com.github.tallalor.androidutil.draw

import android.graphics.Paint

/**
 *
 * initialize a newly created [Paint] by setting it to
 *
 * anti alias to true
 * and FILL style
 *
 * return none
 *
 * */
internal object PaintPoolInit: (Paint) -> Unit {
    override fun invoke(paint: Paint) {
        // Both settings are applied on every call, replacing the paint's previous values.
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
    }
}
