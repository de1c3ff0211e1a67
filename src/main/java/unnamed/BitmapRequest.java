/*
 * A Volley ImageRequest that sends the same three headers on each fetch: a form Content-Type, a
 * user agent built from the loader's context, and the app token from the loader's NetworkManager.
 * Each header is logged, except the token's value.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

public class BitmapRequest extends ImageRequest {
    public final BitmapLoader loader;

    public BitmapRequest(BitmapLoader loader, String url, Response.Listener listener, int maxWidth, int maxHeight,
                         ImageView.ScaleType scaleType, Bitmap.Config config, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, config, errorListener);

        this.loader = loader;

    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on every call, so the user agent and the latest token are read when
        // the request is sent.
        Map<String, String> headers = new HashMap<String, String>();

        // content type
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Logger2.log("Header: Content-Type = application/x-www-form-urlencoded");

        // user agent
        String tempString = NetworkManager.getUserAgent(loader.context);
        headers.put("User-Agent", tempString);
        Logger2.log("User-Agent: " + tempString);
        // custom token, kept out of the log
        tempString = loader.manager.getToken();
        headers.put("X-frSIP-App-Token", tempString);
        Logger2.log("Header: X-frSIP-Mobile = ***");

        return headers;
    }

}
