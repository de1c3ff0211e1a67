package unnamed;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * Settings of an ImageLoader: the Picasso instance it loads through, with its own memory cache
 * (sized by Picasso for the device), so that entries can be dropped from it by path.
 */
public final class ImageLoaderConfig {

    private final Picasso picasso;

    public ImageLoaderConfig(Context context) {
        Context appContext = context.getApplicationContext();
        picasso = new Picasso.Builder(appContext).memoryCache(new LruCache(appContext)).build();
    }

    public Picasso getPicasso() {
        return picasso;
    }
}
