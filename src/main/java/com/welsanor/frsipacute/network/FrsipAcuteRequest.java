/*
 * Wraps FrsipRequest for the two healthcare alert actions and derives the HTTP method and URL from
 * the action. The constructor picks the method and builds the base URL plus the path, adding a
 * query string for GET. For POST only, it keeps the parameter map for the body. getParams then
 * adds the username and device id for Acknowledge. getHeaders sets form encoding, the user agent,
 * the session token and a timestamp in seconds. Nested listeners log responses and, from the
 * token-expired callback, broadcast an automatic sign-out.
 */
package com.welsanor.frsipacute.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.Logger2;
import unnamed.NetworkManager;

/**
 * Incorporates API endpoint information for FrsipAcute API.
 */
public class FrsipAcuteRequest extends FrsipRequest {
    public static final String TAG = "FrsipAcuteRequest";
    /**
     * Kept so that getParams knows whether to add the Acknowledge-only fields.
     */
    public HealthCareAction action;

    /**
     * Returns the log tag
     *
     * @return Log tag
     */
    public static String getLogTag() {
        return TAG;
    }

    /* Class constructor */
    public FrsipAcuteRequest(NetworkManager networkManager, HealthCareAction action, Map<String, String> parameters,
                         Map<String, String> pathParams, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // The method lookup and the URL building run before the object exists, so they must be
        // static. Only this first lookup passes log=true, so the request banner is logged once.
        super(networkManager,
                getHttpMethod(action, true),
                buildRequestUrl(networkManager.getContext(), action, parameters, pathParams),
                null,
                responseListener,
                errorListener);

        // Only POST actions keep the parameters for getParams(); GET actions already carry them in the URL
        // query string.
        if (getHttpMethod(action, false) == Method.POST)
            super.params = parameters;

        this.action = action;
    }

    /* Enumerators */
    public enum HealthCareAction {
        Acknowledge, FetchHealthCareAlertList
    }

    /* Static Methods */
    /* Get action name as a string, used for logging purposes */
    public static String getActionName(HealthCareAction action) {
        switch (action) {
            case Acknowledge:
                return "Acknowledge";
            case FetchHealthCareAlertList:
                return "FetchHealthCareAlertList";
        }

        // Only reached by an enum constant with no case above. A null action makes the switch
        // throw NullPointerException.
        return "n/a";
    }

    /* Builds the endpoint path of the action, GET parameters are appended as a query string */
    public static String buildRequestPath(HealthCareAction action, Map<String, String> parameters, Map<String, String> pathParams) {
        String path = null;

        switch (action) {
            case Acknowledge:
                path = "post/healthcare/alert/acknowledge";
                break;
            case FetchHealthCareAlertList:
                // For this action pathParams must be non-null and hold "username". The name is
                // URL-encoded, so a space becomes %20.
                path = "get/healthcare/alert/view/list/user/" + Uri.encode(pathParams.get("username"));
                break;
        }

        // Params in query ?key=value&key=value
        if (getHttpMethod(action, false) == Method.GET && parameters != null) {
            // Keys and values are appended URL-encoded, in the map's iteration order; e.g. start=0
            // then limit=20 gives path?start=0&limit=20.
            boolean firstParam = true;
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (firstParam) {
                    path += "?";
                    firstParam = false;
                } else path += "&";

                path += Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue());
            }
        }

        return path;
    }

    /* Maps the action to a HTTP method, GET/POST */
    public static int getHttpMethod(HealthCareAction action, boolean log) {
        // POST is the default, so only FetchHealthCareAlertList uses GET and Acknowledge posts.
        int httpMethod = Method.POST;

        switch (action) {
            case FetchHealthCareAlertList:
                httpMethod = Method.GET;
                break;
        }

        // With log set, this prints a banner such as "********** Request: Acknowledge (POST)
        // **********".
        if (log)
            Log.d(TAG, "********** Request: " + getActionName(action) + " " + ((httpMethod == Method.POST) ? ("(POST)") : ("(GET)")) + " **********");

        return httpMethod;
    }

    /* Builds a request URL for the request */
    public static String buildRequestUrl(Context context, HealthCareAction action, Map<String, String> parameters, Map<String, String> pathParams) {
        // Joins the inherited base URL and the action path, for example base +
        // "post/healthcare/alert/acknowledge". The full URL, including any query string, is
        // logged.
        final String url = getBaseUrl(context) + buildRequestPath(action, parameters, pathParams);
        Log.d(TAG, "Url: " + url);
        return url;
    }

    /* Global listeners */
    /* Logs the response of a request */
    public static class ResponseLogListener implements Response.Listener<JSONObject> {
        public HealthCareAction action;

        public ResponseLogListener(HealthCareAction action) {
            this.action = action;
        }

        @Override
        public void onResponse(JSONObject response) {
            // Subclasses call super.onResponse first, so each reply is logged before it is parsed.
            Log.d(getLogTag(), "Response(" + getActionName(action) + "): " + response.toString());
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The map is built afresh on every call, so the timestamp reflects when the headers are
        // requested, not when the request was created.
        Map<String, String> headers = new HashMap<String, String>();

        //Required headers
        final String contentType = "application/x-www-form-urlencoded";
        headers.put("Content-Type", contentType);
        Log.d(TAG, "Header: Content-Type = " + contentType);

        //Optional headers
        //User-Agent
        final String userAgent = NetworkManager.getUserAgent(context);
        headers.put("User-Agent", userAgent);
        Log.d(TAG, "User-Agent: " + userAgent);

        //X-frSIP-App-Token, its value is not logged
        final String token = session.getToken();
        headers.put("X-frSIP-App-Token", token);
        Log.d(TAG, "Header: X-frSIP-Mobile = <hidden>");

        // Dividing milliseconds by 1000 gives whole seconds, truncated. For example, 1234567 ms
        // becomes "1234".
        final long timestamp = AppUtils.getCurrentTimeMillis() / 1000;
        final String timestampStr = "" + timestamp;
        headers.put("X-Client-Timestamp", timestampStr);
        Logger2.log("Header: X-Client-Timestamp = " + timestampStr);

        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        // Copying into a new map keeps super.params unchanged when the Acknowledge fields are
        // added. An Acknowledge body holds the alert id plus username and uuid.
        Map<String, String> params = new HashMap<>();

        if (super.params != null)
            for (String paramName : super.params.keySet()) params.put(paramName, super.params.get(paramName));

        String username = Profile.getUsername(context);
        if (action == HealthCareAction.Acknowledge) {
            params.put("username", username);
            params.put("uuid", AppUtils.getPackageDeviceId(context));
        }

        return params;
    }

    /* Response error listener */
    public static class AutoSignOutRequest extends FrsipRequestErrorListener {
        /**
         * Passes the action name as the label, along with a TokenExpiredListener. Its callback
         * sends the automatic sign-out broadcast through LocalBroadcastManager, so only receivers
         * registered locally in this app get it.
         */
        public AutoSignOutRequest(final Context context, NetworkManager networkManager, HealthCareAction action) {
            super(networkManager,
                    getActionName(action),
                    new TokenExpiredListener() {
                        @Override
                        public void onTokenExpired() {
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
                            Logger2.log("Automatic signout broadcast sent");
                        }
                    });
        }
    }
}
