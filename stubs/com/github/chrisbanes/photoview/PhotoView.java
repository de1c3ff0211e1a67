// Stand-in for PhotoView's com.github.chrisbanes.photoview.PhotoView (library not served by Maven
// Central): an ImageView that, while zoomable, shows its image fitted to the view and lets the user pinch
// to zoom (1x to 4x), drag the zoomed image and double-tap back to the fitted view.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Keeps the user's pinch zoom and drag in userMatrix, and applyMatrix lays them over a fitted,
 * centred view of the image after every change.
 */
public class PhotoView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private Matrix userMatrix;
    private float userScale = 1f;
    private boolean zoomable = true;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        userMatrix = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom stays between 1x and MAX_SCALE (4x), while the library's default
                // maximum is 3x.
                float factor = Math.max(1f / userScale, Math.min(detector.getScaleFactor(), MAX_SCALE / userScale));
                userScale *= factor;
                userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (userScale > 1f) {
                    userMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double-tap always returns to the fitted view, while the library first steps
                // through its medium and maximum scales.
                resetZoom();
                return true;
            }
        });
        applyMatrix();
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        resetZoom();
    }

    public boolean isZoomable() {
        return zoomable;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable || userMatrix == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void resetZoom() {
        if (userMatrix == null) {
            return; // called by the ImageView constructor, before this view's fields are set
        }
        userMatrix.reset();
        userScale = 1f;
        applyMatrix();
    }

    /** Fitted-and-centred image, then the user's zoom and drag on top. */
    private void applyMatrix() {
        if (userMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        if (!zoomable || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(userMatrix);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }
}
