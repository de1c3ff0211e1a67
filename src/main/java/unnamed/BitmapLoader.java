/*
 * Image loader that makes every fetch a BitmapRequest decoding to RGB_565. The request's listeners
 * are keyed by cacheKey and report back through the two static deliver methods, which hand the
 * result to ImageLoader's own success and error handling. The context and NetworkManager are kept
 * for BitmapRequest's headers.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class BitmapLoader extends ImageLoader {
    public final Context context;
    public final NetworkManager manager;


    public BitmapLoader(NetworkManager manager, com.android.volley.RequestQueue requestQueue, ImageLoader.ImageCache imageCache, Context context) {
        super(requestQueue, imageCache);

        this.manager = manager;
        this.context = context;
    }

    @Override
    public Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, final ImageView.ScaleType scaleType,
                                            final String cacheKey) {
        return new BitmapRequest(
                this,
                requestUrl,
                new BitmapResponseListener(this, cacheKey),
                maxWidth,
                maxHeight,
                scaleType,
                Bitmap.Config.RGB_565,
                new BitmapErrorListener(this, cacheKey)
        );
    }

    /**
     * These static wrappers let the listener classes reach ImageLoader's protected callbacks,
     * which only subclass code outside Volley's package may call.
     */
    public static void deliverBitmap(BitmapLoader loader, String cacheKey, Bitmap response) {
        loader.onGetImageSuccess(cacheKey, response);
    }

    public static void deliverError(BitmapLoader loader, String cacheKey, VolleyError error) {
        loader.onGetImageError(cacheKey, error);
    }

}
