/*
 * Draws up to three concentric layers into the target bitmap: a filled disc, then an optional
 * border ring, then an optional outermost shadow ring. All of them share one paint from
 * withPaintBordered, so each layer resets its color and style before drawing.
 */
package com.github.tallalor.androidutil.draw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

/**
 * invoke to draw a bordered circular bitmap onto the given canvas
 * */
private class SolidColorCircularBitmapWithBorderDrawer(
    private val outer: SolidColorRoundBitmapGenerator,
    private val bitmap: Bitmap,
    private val circleColor: Int,
    private val radiusF: Float,
    private val borderWidth: Float,
    private val shadowWidth: Float,
    private val borderColor: Int,
    private val shadowColor: Int): (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) = SolidColorRoundBitmapGenerator.obtain(null).withPaintBordered { paint ->

        canvas.setBitmap(bitmap)

        paint.color = circleColor
        paint.style = Paint.Style.FILL
        // The disc shrinks to leave room for both rings: with radiusF 50, borderWidth 4 and
        // shadowWidth 2, the disc radius is 44.
        canvas.drawCircle(radiusF, radiusF,radiusF - (borderWidth + shadowWidth), paint)

        if (borderWidth > 0) {
            paint.color = borderColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            // A stroke is centred on its path, so a radius of 46 makes the 4-wide border span 44
            // to 48, between the disc and the shadow.
            canvas.drawCircle(radiusF, radiusF,radiusF - shadowWidth - borderWidth / 2, paint)
        }

        if (shadowWidth > 0) {
            paint.color = shadowColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = shadowWidth
            // The shadow stroke is centered at radiusF - shadowWidth / 2, spanning 48 to 50 above.
            canvas.drawCircle(radiusF, radiusF, radiusF - shadowWidth / 2, paint)
        }
    }
}
