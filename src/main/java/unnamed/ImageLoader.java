package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * Loads image files (attachments, picked photos) into image views, optionally scaled down to a
 * square of the given size, through the Picasso instance of its ImageLoaderConfig.
 */
public class ImageLoader {

    private final ImageLoaderConfig config;

    public ImageLoader(Context context) {
        this(context, new ImageLoaderConfig(context));
    }

    public ImageLoader(Context context, ImageLoaderConfig config) {
        this.config = config;
    }

    public void load(String path, ImageView imageView) {
        request(path).into(imageView);
    }

    /** Loads the picture scaled and centre-cropped to size x size pixels. */
    public void load(String path, ImageView imageView, int size) {
        request(path).resize(size, size).centerCrop().into(imageView);
    }

    public void loadImage(String path, ImageView imageView, int size) {
        load(path, imageView, size);
    }

    /** Drops the cached picture of the path, so the next load reads the file again. */
    public void removeFromCache(String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("/")) {
            config.getPicasso().invalidate(new File(path));
        } else if (!TextUtils.isEmpty(path)) {
            config.getPicasso().invalidate(path);
        }
    }

    /** Stops the loader; it loads nothing after this. */
    public void release() {
        config.getPicasso().shutdown();
    }

    // A local path is loaded as a file; anything else (content:, http:) as a URI string. A null or
    // empty path gives an empty request, which clears the view.
    private RequestCreator request(String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("/")) {
            return config.getPicasso().load(new File(path));
        }
        return config.getPicasso().load(TextUtils.isEmpty(path) ? null : path);
    }
}
