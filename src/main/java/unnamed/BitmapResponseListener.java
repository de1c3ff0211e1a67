/*
 * Logs a successful bitmap fetch and hands the bitmap, through BitmapLoader.deliverBitmap, to the
 * loader under the cacheKey this listener was created with.
 */
package unnamed;

import android.graphics.Bitmap;

import com.android.volley.Response;

public class BitmapResponseListener implements Response.Listener<Bitmap> {
    public final BitmapLoader loader;
    public final String cacheKey;

    public BitmapResponseListener(BitmapLoader loader, String cacheKey) {
        this.loader = loader;
        this.cacheKey = cacheKey;
    }


    @Override
    public void onResponse(Bitmap response) {
        Logger2.log("Response(RequestBitmap): ok");
        BitmapLoader.deliverBitmap(loader, cacheKey, response);
    }
}
