/*
 * Draws progress as a ring arc that starts at the top, with the percentage centred inside it. Size
 * and colours come from the CircleProgressbar styleable attributes, which are read once in the
 * constructor. initPaints must run after them because the paints copy those values. setProgress
 * stores the value and requests a redraw.
 */
package com.welsanor.messaging.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welsanor.messaging.R;

public class CircleProgressBar extends View {
    public Paint strokePaint;
    public Paint textPaint;
    public int ringColor;
    public int textColor;
    public float strokeWidth;
    public float radius;
    public int progress;
    public int maxProgress = 100;
    public float textWidth;
    public float textHeight;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    /**
     * Defaults apply when an attribute is absent: an 80 px radius, a 10 px stroke, an opaque red
     * ring and white text. The TypedArray is recycled once the values have been copied out.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.CircleProgressbar, 0, 0);
        radius = array.getDimension(R.styleable.CircleProgressbar_radius, 80);
        strokeWidth = array.getDimension(R.styleable.CircleProgressbar_strokeWidth, 10);
        ringColor = array.getColor(R.styleable.CircleProgressbar_ringColor, 0xFFFF0000);
        textColor = array.getColor(R.styleable.CircleProgressbar_textColor, 0xFFFFFFFF);
        array.recycle();
    }

    public final void initPaints() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(ringColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        // Text size follows the radius, so the default radius of 80 gives 40 px text.
        textPaint.setTextSize(radius / 2);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // This is the full glyph height, and onDraw uses it to place the baseline.
        textHeight = Math.abs(fontMetrics.ascent) + fontMetrics.descent;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A negative progress draws nothing, neither the ring nor the text.
        if (progress >= 0) {
            RectF rectF = new RectF(
                    getWidth()/2 - radius,
                    getHeight()/2 - radius,
                    getWidth()/2 + radius,
                    getHeight()/2 + radius
            );
            // -90 degrees is twelve o'clock. The arc sweeps clockwise by progress as a share of
            // maxProgress, so 25 of 100 sweeps 90 degrees, to three o'clock.
            float startAngle = -90;
            float sweepAngle = (float) progress / (float) maxProgress * 360;
            canvas.drawArc(rectF, startAngle, sweepAngle, false, strokePaint);

            String text = progress + "%";
            // Measured on every draw because the width changes with the number of digits.
            textWidth = textPaint.measureText(text, 0, text.length());
            // Starting half the text width left of centre centres the text horizontally. Setting
            // the baseline a quarter of the text height below centre brings the glyphs near the
            // vertical middle.
            canvas.drawText(
                    text,
                    getWidth()/2 - textWidth/2,
                    getHeight()/2 + textHeight/4,
                    textPaint);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Unlike invalidate, postInvalidate may be called from a non-UI thread.
        postInvalidate();
    }
}
