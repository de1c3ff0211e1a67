/*
 * A frame holding an image view that fills it, crops its picture to fit and is raised eight
 * density-independent pixels so that it casts a shadow.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** The caller's picture, raised above the background so that it casts a shadow. */
public class AvatarWithShadow extends FrameLayout {

    private final ImageView imageView;

    public AvatarWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Eight dp converted to pixels: on a screen of density 2.0 the elevation is 16 pixels.
        imageView.setElevation(8 * context.getResources().getDisplayMetrics().density);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getView() {
        return imageView;
    }
}
