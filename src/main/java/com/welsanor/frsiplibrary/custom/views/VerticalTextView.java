/*
 * A TextView that lays its text out horizontally and draws it rotated a quarter turn. Measurement
 * swaps width and height, and drawing rotates the canvas clockwise by default, or
 * counter-clockwise when the gravity from attributes is bottom.
 */
package com.welsanor.frsiplibrary.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Custom implementation for proper vertical text.
 */
public class VerticalTextView extends TextView {

    public final boolean rotateClockwise;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int gravity = getGravity();
        // Bottom gravity selects counter-clockwise drawing; it is replaced by top while the
        // horizontal gravity bits are kept.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity(
                    (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) |
                            Gravity.TOP);
            rotateClockwise = false;
        } else {
            rotateClockwise = true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Color and drawable state are set by hand because the layout is drawn directly rather
        // than through TextView's own drawing.
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();

        if (rotateClockwise) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        // Applies the text padding inside the rotated frame, where left and top follow the
        // layout's own axes.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as if the view lay on its side, then swaps: text needing 200 px wide by 40 px
        // tall yields a view 40 px wide by 200 px tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

}
