package com.welsanor.messaging.v2.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * Adds each loaded bitmap, cropped to a circle, to the list the view draws from.
 */
public final class ImageTarget implements Target {

    public final ArrayList<Bitmap> bitmaps;
    public final GroupImagePresenceView view;

    @Override
    public void onBitmapFailed(Drawable drawable) {
    }

    public ImageTarget(ArrayList<Bitmap> bitmaps, GroupImagePresenceView view) {
        this.bitmaps = bitmaps;
        this.view = view;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // A null bitmap adds nothing.
        if (bitmap != null) {
            bitmaps.add(this.view.cropToCircle(bitmap));
        }
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        // Adds a null entry, which the view draws as the placeholder.
        bitmaps.add(null);
    }
}
