/*
 * Builds HTTP requests for the two web-login actions on top of a Volley-based base request. The
 * constructor resolves the HTTP method and full URL through the Companion helpers before the base
 * constructor runs, logs the action once, and keeps the body map for POST. getHeaders adds content
 * type, user agent, a timestamp in seconds and the session token, plus the stored API token for
 * approvals. getParams copies the body map and adds the device id for every action except the
 * token request. The API token is a static shared by all instances, set through storeLoginToken or
 * setApiToken.
 */
package org.linphone.network;

import android.content.Context;

import com.android.volley.Response;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.Logger2;
import unnamed.NetworkManager;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;

public final class WebLoginRequest extends FrsipRequest {
    /**
     * Fixed per request; getHeaders and getParams branch on it.
     */
    public final WebLoginAction action;

    /**
     * Process-wide, not per request; null or empty means approvals go out without the API token
     * header.
     */
    public static String apiToken = null;

    /**
     * Holds the stateless builders; created through the marker constructor.
     */
    public static final Companion Companion = new Companion(null);

    public WebLoginRequest(NetworkManager queue, WebLoginAction webLoginAction, Map<String, String> map, Map<String, String> urlParams,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        // Method and URL come from static helpers because the instance cannot be used before the
        // base constructor returns; only this call passes log=true, so the request line is logged
        // once.
        super(queue, Companion.resolveHttpMethod(webLoginAction, true), buildRequestUrl(queue, webLoginAction, map, urlParams), null, listener, errorListener);

        // Resolved again with log=false so the request line is not logged a second time.
        if (Companion.resolveHttpMethod(webLoginAction, false) == Method.POST) {
            // The map is held by reference, not copied. Both actions currently resolve to POST, so
            // every request keeps its body map.
            params = map;
        }

        action = webLoginAction;
    }

    /**
     * Needs the queue's context to read the base server URL; bodyParams may be null, while the
     * other three arguments fail fast with an exception on null.
     */
    private static String buildRequestUrl(NetworkManager queue, WebLoginAction webLoginAction, Map<String, String> bodyParams, Map<String, String> urlParameter) {
        Intrinsics.checkNotNullParameter(queue, "queue");
        Intrinsics.checkNotNullParameter(webLoginAction, "webLoginAction");
        Intrinsics.checkNotNullParameter(urlParameter, "urlParams");

        Context context = queue.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        return Companion.buildUrl(context, webLoginAction, bodyParams, urlParameter);
    }

    public enum WebLoginAction {
        GetWebLoginToken,
        ApproveWebLogin;

        /**
         * Entry list built once from values(), in declaration order.
         */
        private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

        public static EnumEntries<WebLoginAction> getEntries() {
            return $ENTRIES;
        }
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Label for request log lines; any value outside the two cases gives "n/a".
         */
        public final String actionName(WebLoginAction webLoginAction) {
            switch (webLoginAction) {
                case GetWebLoginToken: {
                    return "GetWebLoginToken";
                }
                case ApproveWebLogin: {
                    return "ApproveWebLogin";
                }
                default: {
                    return "n/a";
                }
            }
        }

        /**
         * The query string is added only for GET. For example, {a=1, b=2} gives
         * "path?a=1&b=2", in the map's iteration order. An empty or null map leaves the path
         * unchanged, with no "?".
         */
        public final String buildPath(Context context, WebLoginAction webLoginAction, Map<String, String> map, Map<String, String> urlParameter) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(webLoginAction, "webLoginAction");
            Intrinsics.checkNotNullParameter(urlParameter, "urlParams");
            String path;
            // Each action maps to a fixed relative path with no leading slash; buildUrl prefixes
            // the server base URL.
            switch (webLoginAction) {
                case GetWebLoginToken: {
                    path = "post/api/token/request";
                    break;
                }
                case ApproveWebLogin: {
                    path = "post/auth/qr/approve";
                    break;
                }
                default: {
                    path = "";
                    break;
                }
            }

            // The query branch runs only when the action resolves to GET; for POST actions the
            // parameters travel in the body through getParams instead.
            boolean isFirst = true;
            // GET requests carry the parameters in the query string
            if (resolveHttpMethod(webLoginAction, false) == Method.GET && map != null) {
                StringBuilder sb = new StringBuilder(path);
                for (Map.Entry entry : map.entrySet()) {
                    if (isFirst) {
                        sb.append("?");
                        isFirst = false;
                    } else {
                        sb.append("&");
                    }
                    sb.append(((String) entry.getKey())).
                            append("=").append(((String) entry.getValue()));
                }

                path = sb.toString();
            }

            return path;
        }

        /**
         * Both actions resolve to POST; GET is only the fallback for a value outside the switch.
         * With log=true it also writes a line such as "********* Request: ApproveWebLogin (POST)
         * *********".
         */
        public final int resolveHttpMethod(WebLoginAction webLoginAction, boolean log) {
            int method;
            switch (webLoginAction) {
                case GetWebLoginToken:
                case ApproveWebLogin: {
                    method = Method.POST;
                    break;
                }
                default: {
                    method = Method.GET;
                    break;
                }
            }

            if (log) {
                Logger2.info("********* Request: " + actionName(webLoginAction)
                        + " " + (method == Method.POST ? "(POST)" : "(GET)") + " *********");
            }

            return method;
        }

        public final String buildUrl(Context context, WebLoginAction webLoginAction, Map<String, String> map, Map<String, String> urlParameter) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(webLoginAction, "webLoginAction");
            Intrinsics.checkNotNullParameter(urlParameter, "urlParams");
            // Plain concatenation, e.g. base URL + "post/auth/qr/approve", so any separator
            // between them must come from the base URL.
            String url = getServerUrl(context) + buildPath(context, webLoginAction, map, urlParameter);

            Logger2.info("Url: " + url);

            return url;
        }

        /**
         * Rejects null, then stores the token in the shared static field that later approval
         * requests read in getHeaders.
         */
        public final void storeLoginToken(String loginToken) {
            Intrinsics.checkNotNullParameter(loginToken, "loginToken");

            setApiToken(loginToken);
        }

        /**
         * Marker-argument constructor used for the static Companion field; the argument is ignored
         * and it delegates to the no-arg constructor.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public static final String getServerUrl(Context context) {
        return FrsipRequest.getBaseUrl(context);
    }

    public static final void setApiToken(String token) {
        apiToken = token;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on every call; token values are logged as <hidden> rather than their
        // contents.
        Map<String, String> hashMap = new HashMap<>();

        hashMap.put("Content-Type", "application/x-www-form-urlencoded");
        Logger2.info("Header: Content-Type = application/x-www-form-urlencoded");

        String userAgent = NetworkManager.getUserAgent(context);
        Intrinsics.checkNotNull(userAgent);
        hashMap.put("User-Agent", userAgent);
        Logger2.info("User-Agent: " + userAgent);

        // Integer division turns milliseconds into whole seconds, e.g. 1234567 ms gives "1234";
        // the empty-string prefix turns the long into text.
        String time = "" + AppUtils.getCurrentTimeMillis() / 1000;
        hashMap.put("X-Client-Timestamp", time);
        Logger2.info("Header: X-Client-Timestamp = " + time);

        String frsipMobileToken = session.getToken();
        // Asserted non-null, so a missing session token throws here rather than sending an empty
        // header.
        Intrinsics.checkNotNull(frsipMobileToken);
        hashMap.put("X-frSIP-App-Token", frsipMobileToken);
        Logger2.info("Header: X-frSIP-Mobile = <hidden>");

        // Only approvals carry the API token; an unset or empty token is logged as a warning and
        // the header is left out instead of failing the request.
        if (action == WebLoginAction.ApproveWebLogin) {
            if (apiToken != null && apiToken.length() != 0) {
                String token = apiToken;
                Intrinsics.checkNotNull(token);
                hashMap.put("X-frSIP-API-Token", token);
                Logger2.info("Header: X-frSIP-API-Token = <hidden>");
            } else {
                Logger2.warn("Header: X-frSIP-API-Token = n/a");
            }
        }

        return hashMap;
    }

    @Override
    public Map<String, String> getParams() {
        // Copies the stored body map entry by entry, so adding uuid below leaves the caller's map
        // untouched; a null body map yields only the extra fields.
        Map requestParams = new HashMap();
        if (params != null) {
            Iterator it = params.keySet().iterator();
            while (it.hasNext()) {
                Object next = it.next();
                Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                String key = (String) next;
                requestParams.put(key, params.get(key));
            }
        }

        // The device id is sent as "uuid" on approvals and overwrites any uuid key copied from the
        // body map.
        if (action != WebLoginAction.GetWebLoginToken) {
            requestParams.put("uuid", AppUtils.getPackageDeviceId(context));
        }

        return requestParams;
    }


}
