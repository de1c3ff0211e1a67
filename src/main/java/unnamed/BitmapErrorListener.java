/*
 * Logs a failed bitmap fetch and passes the error to the loader under the cacheKey this listener
 * was made with.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class BitmapErrorListener implements Response.ErrorListener {
    public final BitmapLoader loader;
    public final String cacheKey;

    public BitmapErrorListener(BitmapLoader loader, String cacheKey) {
        this.loader = loader;
        this.cacheKey = cacheKey;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger2.log(
                "Error(RequestBitmap): "
                        + error.getMessage()
                        + " "
                        + error.toString()
                        + " "
                        + (error.networkResponse != null ? error.networkResponse.statusCode
                        : ""));

        BitmapLoader.deliverError(loader, cacheKey, error);
    }
}
