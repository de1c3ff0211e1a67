package unnamed;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.squareup.picasso.Picasso;

/**
 * Styling of list rows and labels: text colours, tints, backgrounds and photos.
 */
public final class ImageLoader2 {

    private ImageLoader2() {
    }

    public static void setTextColor(TextView view, @ColorInt int color) {
        view.setTextColor(color);
    }

    /** Tints the picture of an image view. */
    public static void setTint(ImageView view, @ColorInt int color) {
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
    }

    public static void setBackgroundColor(View view, @ColorInt int color) {
        view.setBackgroundColor(color);
    }

    /** Tints the view's background drawable, keeping its shape. */
    public static void setBackgroundTint(View view, @ColorInt int color) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }

    /** Shows the drawable until a real picture is loaded into the view. */
    public static void setPlaceholder(ImageView view, @DrawableRes int resId) {
        view.setImageResource(resId);
    }

    /** Loads a photo (e.g. a phone contact's display photo) into the view. */
    public static void loadPhoto(ImageView view, Uri uri) {
        Picasso.with(view.getContext()).load(uri).into(view);
    }
}
