/*
 * Fills a solid circle of one color into the target bitmap by pointing the given canvas at it,
 * using a paint from the generator's withPaint call.
 */
package com.github.tallalor.androidutil.draw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

/**
 * draw a circular bitmap onto a canvas
 * */
private class SolidColorCircularBitmapDrawer(
    private val outer: SolidColorRoundBitmapGenerator,
    private val bitmap: Bitmap,
    private val color: Int,
    private val radiusF: Float
): (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) = SolidColorRoundBitmapGenerator.obtain(null).withPaint { paint ->
        canvas.setBitmap(bitmap)

        paint.style = Paint.Style.FILL
        paint.color = color

        // Centre and radius are both radiusF, so the circle touches the top and left edges and
        // fits a square of side 2 * radiusF; radiusF 50 gives a circle centred at (50, 50).
        canvas.drawCircle(radiusF, radiusF,radiusF, paint)
    }
}
