/*
 * A Volley request whose body is form fields from a string map instead of a JSON object, while the
 * response is still parsed as JSON. The constructor gives the superclass a null JSON body, and
 * getBody encodes params itself. getHeaders adds the User-Agent, the client time in seconds and,
 * when one is stored, the app token from NetworkManager. Each request gets a 15 s timeout, no
 * retries and no caching.
 */
package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to a full URL (not one of the REST paths of FrsipRequest) whose parameters are sent
 * form-encoded and whose answer is JSON. Carries the app's User-Agent and client time, and the
 * app token when one is stored.
 */
public class FrsipJsonRequest extends JsonObjectRequest {

    private final NetworkManager session;
    private final Map<String, String> params;

    public FrsipJsonRequest(NetworkManager session, int method, String url, Map<String, String> params,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The JSON body is null because getBody supplies the form-encoded body.
        super(method, url.trim(), null, listener, errorListener);
        this.session = session;
        this.params = params;
        // 15000 ms timeout and zero retries; with no retries the backoff multiplier has no effect.
        setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        // With no params the request is sent without a body.
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Pairs follow the map's iteration order, joined by '&': {a=1, b="x y"} gives
                // "a=1&b=x+y", as URLEncoder turns a space into '+'.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return body.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wraps a checked exception that does
            // not occur in practice.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", NetworkManager.getUserAgent(session.getContext()));
        // Integer division truncates milliseconds to whole seconds: 12345678 ms becomes "12345".
        headers.put("X-Client-Timestamp", "" + (AppUtils.getCurrentTimeMillis() / 1000));
        String token = session.getToken();
        // The header is left out when the token is null or empty.
        if (token != null && !token.isEmpty()) {
            headers.put("X-frSIP-App-Token", token);
        }
        return headers;
    }
}
