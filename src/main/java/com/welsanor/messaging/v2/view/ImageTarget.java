package com.welsanor.messaging.v2.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * Puts each loaded bitmap, cropped to a circle, in the list the view draws from: in place of its
 * placeholder when there is one, else at the end.
 */
public final class ImageTarget implements Target {

    public final ArrayList<Bitmap> bitmaps;
    public final GroupImagePresenceView view;
    private int placeholderIndex = -1;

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
            Bitmap cropped = this.view.cropToCircle(bitmap);
            if (placeholderIndex >= 0 && placeholderIndex < bitmaps.size()
                    && bitmaps.get(placeholderIndex) == null) {
                bitmaps.set(placeholderIndex, cropped);
            } else {
                bitmaps.add(cropped);
            }
            placeholderIndex = -1;
        }
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        // Adds a null entry, which the view draws as the placeholder.
        placeholderIndex = bitmaps.size();
        bitmaps.add(null);
    }
}
