/*
 * Builds conference server requests on top of the shared request base class. The constructor asks
 * the static helper for the HTTP method and for the full URL, which is the base URL plus an
 * action-specific path. GET actions carry their body parameters in the query string, while POST
 * actions send them as form parameters returned by getParams. getHeaders adds the content type,
 * user agent, session token and a timestamp in seconds to each request. The nested listeners log
 * responses, and on errors they give the base error listener a sign-out broadcast.
 */
package com.welsanor.meetMe.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import java.util.HashMap;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import unnamed.AppUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.Logger2;
import unnamed.NetworkManager;

public final class ConferenceRequest extends FrsipRequest {
    /**
     * Static so the constructor can use it inside the super call, where instance fields are not
     * yet available; every request shares this one helper, which keeps no per-request state.
     */
    public final static ConferenceRequestHelper helper = new ConferenceRequestHelper(null);
    public final String TAG = ConferenceRequest.class.getSimpleName();

    public ConferenceRequest(
            @NotNull NetworkManager requestQueue,
            @NotNull ConferenceAction conferenceAction,
            @Nullable Map<String, String> bodyParams,
            @Nullable Map<String, String> pathParams,
            @NotNull Response.Listener<JSONObject> listener,
            @NotNull Response.ErrorListener errorListener) {
        // resolveMethod with logging on prints the request banner here, and the second call below
        // passes false so the banner appears once per request.
        super(
                requestQueue,
                helper.resolveMethod(conferenceAction, true),
                helper.buildFullUrl(requestQueue.getContext(), conferenceAction, bodyParams, pathParams),
                null,
                listener,
                errorListener);
        int mMethod = helper.resolveMethod(conferenceAction, false);
        // Only POST requests keep bodyParams as form parameters; for GET they were already encoded
        // into the URL by buildPath, so params keeps whatever the superclass set and the values
        // are not sent twice.
        params = mMethod == Request.Method.POST ? bodyParams : params;
    }

    /**
     * Public static wrapper so the nested static helper can reach the inherited static getBaseUrl.
     */
    public static String getRequestBaseUrl(@NonNull Context context){
        return getBaseUrl(context);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map on each call, so every request reads the session token and the timestamp at
        // the moment headers are requested.
        Map<String, String> headers = new HashMap<>();

        // Add required headers.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Logger2.log("Header: Content-Type = application/x-www-form-urlencoded");

        // Get the User Agent
        String mUserAgent = NetworkManager.getUserAgent(context);
        headers.put("User-Agent", mUserAgent);
        Logger2.log("User-Agent: " + mUserAgent);

        // Get the application token needed for all requests.
        String mToken = session.getToken();
        // Only a placeholder is logged for this header, so the token value does not appear in the
        // log.
        headers.put("X-frSIP-App-Token", mToken);
        Logger2.log("Header: X-frSIP-Mobile = <hidden>");

        // Get the right timestamp for the request.
        String mTimestamp = AppUtils.getCurrentTimeMillis() / 1000 + "";
        // Integer division of the millisecond value by 1000 drops the remainder, so 12345678 ms
        // gives "12345".
        headers.put("X-Client-Timestamp", mTimestamp);
        Logger2.log("Header: X-Client-Timestamp = " + mTimestamp);

        // Return the headers.
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns an empty map when params is null; entries whose value is null are dropped, so
        // {pin=1, x=null} gives {pin=1}.
        Map<String, String> params = new HashMap<>();

        // Add values to params.
        if(this.params != null){
            for (String mKey : this.params.keySet()) {
                String mValue = this.params.get(mKey);
                if (mValue != null) {
                    params.put(mKey, mValue);
                }
            }
        }

        return params;
    }

    // ============================================================================================
    // Enums
    // ============================================================================================

    /**
     * Defines the actions that can be done when sending a request.
     */
    public enum ConferenceAction {
        /**
         * resolveMethod sends only GetConferenceList, GetConferenceParticipants and GetGroupsList
         * as GET, and every other constant as POST. A new constant needs a case in buildPath, or
         * buildPath throws.
         */
        GetConferenceList,
        GetConferenceParticipants,
        InviteParticipant,
        MuteParticipant,
        KickParticipant,
        LockConference,
        ChangePassword,
        GetGroupsList
    }

    // ============================================================================================
    // Helper
    // ============================================================================================

    /**
     * Helper class to handle the necessary information such as paths and parameters needed to make
     * a basic successful request.
     */
    public static final class ConferenceRequestHelper {

        /**
         * Takes a marker argument only to forward to the no-argument constructor; the static field
         * passes null.
         */
        public ConferenceRequestHelper(DefaultConstructorMarker marker) {
            this();
        }

        public ConferenceRequestHelper() {
        }

        /**
         * Given a conference action, get the action's name (or n/a if not recognized).
         *
         * @param conferenceAction to resolve its format used in logs
         * @return the string of the given conference action
         */
        @SuppressWarnings("CyclomaticComplexity")
        @NotNull
        public String getActionName(@NotNull ConferenceAction conferenceAction) {
            // Every current constant has its own case, so n/a is returned only for a constant
            // added without one here.
            switch (conferenceAction) {
                case GetConferenceList:
                    return "GetConferenceList";
                case GetConferenceParticipants:
                    return "GetConferenceParticipants";
                case GetGroupsList:
                    return "GetGroupsList";
                case InviteParticipant:
                    return "InviteParticipant";
                case MuteParticipant:
                    return "MuteParticipant";
                case KickParticipant:
                    return "KickParticipant";
                case LockConference:
                    return "LockConference";
                case ChangePassword:
                    return "ChangePassword";
                default:
                    return "n/a";
            }
        }


        /**
         * Builds the request path for the given conference action. For GET requests the body
         * parameters are appended as a query string.
         *
         * @param conferenceAction to build the path needed for the request
         * @param bodyParams       the parameters required for body part
         * @param pathParams       the parameters required for path part (e.g: conference room
         *                         number, participant number)
         * @return the full path to add to the base url in order to complete it
         */
        @SuppressWarnings("CyclomaticComplexity")
        @NotNull
        public String buildPath(@NotNull ConferenceAction conferenceAction,
                         @Nullable Map<String, String> bodyParams,
                         @Nullable Map<String, String> pathParams){
            // Set by every case below; the default case throws NoWhenBranchMatchedException
            // instead of leaving it null.
            String mPath = null;
            switch (conferenceAction) {
                // CONFERENCES
                case GetConferenceList: {
                    //GET /conference/conference/room
                    mPath = "get/conference/conference/room";
                    break;
                }
                case GetConferenceParticipants: {
                    // GET /conference/conference/room/{conf_number}/participants
                    String mConfNum = pathParams != null ? pathParams.get("conferenceNumber") : null;
                    // With conferenceNumber "100" this gives
                    // get/conference/conference/room/100/participants.
                    mPath = "get/conference/conference/room/" + mConfNum + "/participants";
                    break;
                }
                case InviteParticipant: {
                    // POST /conference/conference/room/{conf_number}/participants
                    String mConfNum = pathParams != null ? pathParams.get("conferenceNumber") : null;
                    // Same room path as the participant list but with a post prefix; resolveMethod
                    // sends this action as POST.
                    mPath = "post/conference/conference/room/" + mConfNum + "/participants";
                    break;
                }
                case MuteParticipant: {
                    // PUT /conference/conference/room/{conf_number}/participants/{target}
                    String mConfNum = pathParams != null ? pathParams.get("conferenceNumber") : null;
                    // target is placed after /participants/ as given, with no encoding.
                    String mToMute = pathParams != null ? pathParams.get("target") : null;
                    mPath = "put/conference/conference/room/" + mConfNum + "/participants/" + mToMute;
                    break;
                }
                case KickParticipant: {
                    // DELETE /conference/conference/room/{conf_number}/participants/{target}
                    String mConfNum = pathParams != null ? pathParams.get("conferenceNumber") : null;
                    String mToKick = pathParams != null ? pathParams.get("target") : null;
                    // The path starts with delete, yet resolveMethod sends this action as POST,
                    // like every action that does not fetch a list.
                    mPath = "delete/conference/conference/room/" + mConfNum + "/participants/" + mToKick;
                    break;
                }
                case LockConference: {
                    // PUT /conference/conference/room/{conf_number}
                    String mConfNum = pathParams != null ? pathParams.get("conferenceNumber") : null;
                    // Locking addresses the room path itself, with no further segment.
                    mPath = "put/conference/conference/room/" + mConfNum;
                    break;
                }
                case ChangePassword: {
                    // PUT /conference/conference/room/{conf_number}/password
                    String mConfNum = pathParams != null ? pathParams.get("conferenceNumber") : null;
                    // Only the room number goes into the path; the pin fields are body params,
                    // which stay out of the URL because this action is POST.
                    mPath = "put/conference/conference/room/" + mConfNum + "/password";
                    break;
                }
                case GetGroupsList: {
                    // GET /frsipswitchboard/recipientgroup/view/list
                    mPath = "get/frsipswitchboard/recipientgroup/view/list";
                    break;
                }
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // Logging is off here so only the constructor's first call prints the request banner.
            int mMethod = resolveMethod(conferenceAction, false);
            // Body params are appended URL-encoded, in the map's iteration order; {a=1, b=2} adds
            // "?a=1&b=2". POST actions leave the path as built.
            if(mMethod == Request.Method.GET && bodyParams != null) {
                boolean mIsFirst = true;
                for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                    String mKey = entry.getKey();
                    String mValue = entry.getValue();
                    // The first entry adds ? and later ones add &; a GET with {q=a b} ends in
                    // ?q=a%20b.
                    mPath = mIsFirst ? mPath + "?" : mPath + "&";
                    mPath = mPath + Uri.encode(mKey) + "=" + Uri.encode(mValue);
                    mIsFirst = false;
                }
            }
            return mPath;
        }

        /**
         * Returns GET for the three list actions and POST for all others. showLog lets the caller
         * print the banner naming the action and method once per request.
         */
        public int resolveMethod(@NotNull ConferenceAction conferenceAction, boolean showLog) {
            int method;
            switch (conferenceAction) {
                case GetConferenceList:
                case GetConferenceParticipants:
                case GetGroupsList:
                    method = Request.Method.GET;
                    break;
                default:
                    method = Request.Method.POST;
                    break;
            }
            if(showLog) {
                Logger2.log("********** Request: " + getActionName(conferenceAction) +
                        " " + (method == Request.Method.POST ? "(POST)" : "(GET)") + " **********");
            }
            return method;
        }

        /**
         * Concatenates the base URL and the path with no separator added between them.
         */
        public String buildFullUrl(@NonNull Context context,
                            @NotNull ConferenceAction conferenceAction,
                            @Nullable Map<String, String> bodyParams,
                            @Nullable Map<String, String> pathParams) {
            String mFullUrl = getRequestBaseUrl(context) +
                    buildPath(conferenceAction, bodyParams, pathParams);
            // The logged URL includes any GET query string built from bodyParams.
            Logger2.log("Url: " + mFullUrl);
            return mFullUrl;
        }
    }


    // ============================================================================================
    // Listeners
    // ============================================================================================

    public static class AutoSignOutRequest extends FrsipRequest.FrsipRequestErrorListener {

        public AutoSignOutRequest(Context mContext,
                                  NetworkManager mNetworkManager,
                                  @NotNull ConferenceAction conferenceAction){
            // Passes the action name and a runnable to the base error listener; the runnable sends
            // the sign-out broadcast using the context captured here.
            super(mNetworkManager, helper.getActionName(conferenceAction), () -> {
                // Trigger auto sign out broadcast.
                sendSignOutBroadcast(mContext);
            });
        }

        private static void sendSignOutBroadcast(@NonNull Context context){
            // Sent through LocalBroadcastManager, so it reaches only receivers registered with
            // that manager in this app process for this exact action string.
            Intent signoutBroadcast = new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(signoutBroadcast);
            Logger2.log("Automatic signout broadcast sent");
        }
    }

    public static class ResponseLogListener implements Response.Listener<JSONObject>{

        public final ConferenceAction mConferenceAction;

        public ResponseLogListener(@NotNull ConferenceAction conferenceAction) {
            mConferenceAction = conferenceAction;
        }

        @Override
        public void onResponse(@NonNull JSONObject response) {
            // Logs the whole JSON response tagged with the action name; subclasses call super to
            // keep this log.
            Logger2.log("Response(" + helper.getActionName(mConferenceAction) + "): " + response);
        }
    }
}
