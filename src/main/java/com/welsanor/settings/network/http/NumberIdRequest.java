/*
 * Runs the legacy call forward number query as a Volley request whose response is parsed as a JSON
 * array. The parsed array goes to the response listener and failures go to
 * LegacyNumberIdErrorHandler. The fetcher sets a retry policy and turns off caching before it
 * queues the request. Every send carries three headers: a form-encoded content type, the app's
 * user agent and the token held by the network manager.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.android.volley.toolbox.JsonArrayRequest;
import unnamed.Logger2;
import unnamed.NetworkManager;

public final class NumberIdRequest extends JsonArrayRequest {
    private final Context context;
    private final NetworkManager networkManager;

    public NumberIdRequest(Context context, NetworkManager networkManager, String url,
                           Response.Listener<JSONArray> responseListener,
                           LegacyNumberIdErrorHandler errorListener) {
        super(url, responseListener, errorListener);
        this.context = context;
        this.networkManager = networkManager;
    }

    /**
     * Returns a list of extra HTTP headers to go along with this request. Can
     * throw {@link AuthFailureError} as authentication may be required to
     * provide these values.
     *
     * @throws AuthFailureError In the event of auth failure
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on each call, so the token is read when the request is sent, not when
        // it is created.
        Map<String, String> headers = new HashMap<>();

        final String key = "Content-Type";
        final String value = "application/x-www-form-urlencoded";

        headers.put(key, value);
        Logger2.d("Header: " + key + " = " + value);

        final String UA = "User-Agent";
        final String UA_value = NetworkManager.getUserAgent(context);

        headers.put(UA, UA_value);
        Logger2.d("User-Agent: %s", NetworkManager.getUserAgent(context));

        final String tokenHeader = "X-frSIP-App-Token";
        final String tokenValue = this.networkManager.getToken();

        // The token goes into the headers but not into the log; only a placeholder is logged.
        headers.put(tokenHeader, tokenValue);
        Logger2.d("Header: X-frSIP-Mobile = <hidden>");

        return headers;
    }
}
