/*
 * Draws an image view clipped to a rounded rectangle covering its whole bounds. Each constructor
 * replaces the default corner radius with the image_radius dimension. onDraw builds the clip path
 * from the current size before the normal image drawing.
 */
package com.welsanor.messaging.v2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.welsanor.messaging.R;

public class RoundImageView2 extends AppCompatImageView {

    /**
     * The value is in pixels; the default of 20 is overwritten by loadRadius in all three
     * constructors.
     */
    public float cornerRadius = 20;

    public RoundImageView2(Context context) {
        super(context);

        loadRadius(context);
    }

    public void loadRadius(Context context) {
        cornerRadius = context.getResources().getDimension(R.dimen.image_radius);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, getWidth(), getHeight());

        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

        // Clipping before super.onDraw confines the image to the rounded shape, and a new Path
        // each draw follows the current width and height.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }

    public RoundImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadRadius(context);
    }

    public RoundImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadRadius(context);
    }
}
