/*
 * Image view that measures itself square and drops layout requests triggered while a new image is
 * being set. Each of the three setImage overrides raises settingImage around the superclass call,
 * and requestLayout checks that flag. As a result, only layout passes requested outside an image
 * swap reach the view hierarchy.
 */
package com.welsanor.imagechooser.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * A square image view that ignores layout requests made while its image is being replaced.
 */
public class OptimizedImageView extends AppCompatImageView {

    public boolean settingImage;

    public OptimizedImageView(Context context) {
        super(context);
    }

    public OptimizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptimizedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first so that getMeasuredWidth holds its result; the height is
        // then replaced by that width, so a measured 300x180 becomes 300x300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Force square dimensions.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    public void requestLayout() {
        if (!settingImage) {
            super.requestLayout();
        }
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        settingImage = true;
        super.setImageDrawable(drawable);
        settingImage = false;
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
