/*
 * An image view that ignores layout requests raised while its own image setters run, and drops its
 * image and background when it is detached. The settingImage flag is the only link between the
 * setters and requestLayout.
 */
package com.welsanor.messaging.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Override some methods to improve layout performance while they are not necessary, also optimize memory
 */
public class OptimizedImageView extends ImageView {
    public OptimizedImageView(Context context) {
        super(context);
    }

    public OptimizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptimizedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True only while one of the setImage overrides is inside its superclass call.
     */
    public boolean settingImage;

    /**
     * Releases the image and background drawables to avoid a memory leak
     */
    @Override
    public void onDetachedFromWindow() {
        // Cleared before calling super so the drawables are released as the view detaches.
        setImageResource(0);
        setImageDrawable(null);
        setBackgroundDrawable(null);
        setBackgroundResource(0);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        settingImage = true;
        super.setImageDrawable(drawable);
        settingImage = false;
    }

    @Override
    public void requestLayout() {
        // Requests from any other source still go through, but a new image of a different size
        // does not by itself cause a new measure.
        if (!settingImage) {
            super.requestLayout();
        }
    }

    @Override
    public void setImageResource(int resId) {
        settingImage = true;
        super.setImageResource(resId);
        settingImage = false;
    }

    @Override
    public void setImageURI(Uri uri) {
        settingImage = true;
        super.setImageURI(uri);
        settingImage = false;
    }
}
