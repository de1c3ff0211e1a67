/*
 * Builds the app's HTTP requests from a MessagingAction: the action chooses the HTTP method, the
 * URL path under the base URL, and whether the query parameters travel in the URL or in the form
 * body. The constructor calls getHttpMethod and buildUrl (which calls buildPath, which calls
 * getHttpMethod again) before the object exists, then keeps queryParams as body parameters only
 * for POST. getHeaders adds content type, user agent, session token and a seconds timestamp to
 * each request. The nested listeners log each response or error under the action's name, and the
 * error listener broadcasts an automatic sign-out when the token expires.
 */
package com.welsanor.messaging.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.messaging.R;
import com.welsanor.messaging.common.Messaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.Logger2;
import unnamed.NetworkManager;
import unnamed.PermissionChecker;

public class MessagingRequest extends FrsipRequest {
    /**
     * A new constant needs a case in getActionName and buildPath, and in getHttpMethod if it is
     * not a GET; without a buildPath case the path stays null and buildUrl appends the text null
     * to the base URL.
     */
    public enum MessagingAction {
        Initialize,
        InitChatLog,
        GetUnreadMessages,
        GroupGet,
        GroupHistoryGet,
        GroupCreate,
        GroupMemberAdd,
        GroupMemberRemove,
        GroupMemberToAdmin,
        GroupNameUpdate,
        AttachmentDownload,
        AttachmentUpload,
        SendDiagnose,
        PhonebookCreate,
        PhonebookUpdate,
        PhonebookDelete,
        PhonebookRecordGet,
        UchatGetProfile,
        GroupAvatarUpdate,
        GroupAvatarRequest,
        UserAvatarRequest,
        UserAvatarUpdate,
        GetContactDetailsFromDifferentServer,
        LoadMoreMessages,
        LoadMoreGroupMessages,
        GetMessagesState,
        GetSingleMessagesState,
        GetGroupMessagesState,
        PrepareSMSAccount
    }

    /**
     * Logs the raw response under the action's label; ContactDetailsListener calls
     * super.onResponse first, so the body is logged before it is parsed.
     */
    public static class MessagingResponseListener implements Response.Listener<JSONObject> {
        public MessagingAction action;

        public MessagingResponseListener(MessagingAction action) {
            this.action = action;
        }

        @Override
        public void onResponse(JSONObject response) {
            Logger2.debug("Response(" + getActionName(action) + "): " + response.toString());
        }
    }

    public static class MessagingErrorListener extends FrsipRequestErrorListener {
        public MessagingErrorListener(final Context context, NetworkManager fsRequestQueue, MessagingAction action) {
            // The token-expired callback only sends a local broadcast with the automatic sign-out
            // action, leaving the sign-out to whatever receiver listens for it; the context is
            // held by this anonymous listener.
            super(fsRequestQueue, getActionName(action), new TokenExpiredListener(){
                @Override
                public void onTokenExpired() {
                    Logger2.debug("Sending automatic signout broadcast");
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
                    Logger2.debug("Automatic signout broadcast sent");
                }
            });
        }

        // Uses the shared messaging request queue
        public MessagingErrorListener(Context context, MessagingAction action) {
            this(context, Messaging.getInstance().getRequestQueue(), action);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);

            // actionName comes from the superclass, which receives getActionName(action) in the
            // constructor. The status code is appended only when a network response exists, so
            // errors without one end the line with an empty field.
            Logger2.debug("Error(" + actionName + "): " + error.getMessage() + " " + error.toString() + " " + (error.networkResponse != null ? error.networkResponse.statusCode : ""));
        }
    }

    /**
     * Keeps the action for later use; the superclass receives only the method and URL derived from
     * it.
     */
    public MessagingAction action;

    public MessagingRequest(NetworkManager requestQueue, MessagingAction action, Map<String, String> queryParams, Map<String, String> pathParams, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // getHttpMethod is called with log true here and with log false below and inside
        // buildPath, so the request banner is logged once per request. The body argument is null;
        // POST data is supplied through params and getParams instead.
        super(requestQueue, getHttpMethod(action, true), buildUrl(requestQueue.getContext(), action, queryParams, pathParams), null, listener, errorListener);

        if (getHttpMethod(action, false) == Request.Method.POST) {
            // GET actions leave params unset because buildPath has already put queryParams into
            // the URL; for POST the same map becomes the form body and is not appended to the URL.
            // The caller's map is stored by reference, so later changes to it show up in
            // getParams.
            params = queryParams;
        }

        this.action = action;
    }

    /**
     * Maps each action to the label used in log lines. Every label matches the constant name
     * except GetUnreadMessages, which logs as getUnreadMessages; n/a appears only for a constant
     * with no case.
     */
    public static String getActionName(MessagingAction action) {
        String result = "n/a";

        switch (action)
        {
            case Initialize:
                result = "Initialize";
                break;
            case InitChatLog:
                result ="InitChatLog";
                break;
            case GetUnreadMessages:
                result = "getUnreadMessages";
                break;
            case GroupGet:
                result = "GroupGet";
                break;
            case GroupHistoryGet:
                result = "GroupHistoryGet";
                break;
            case GroupCreate:
                result = "GroupCreate";
                break;
            case GroupMemberAdd:
                result = "GroupMemberAdd";
                break;
            case GroupMemberRemove:
                result = "GroupMemberRemove";
                break;
            case GroupMemberToAdmin:
                result = "GroupMemberToAdmin";
                break;
            case GroupNameUpdate:
                result = "GroupNameUpdate";
                break;
            case AttachmentDownload:
                result = "AttachmentDownload";
                break;
            case AttachmentUpload:
                result = "AttachmentUpload";
                break;
            case SendDiagnose:
                result = "SendDiagnose";
                break;
            case PhonebookCreate:
                result = "PhonebookCreate";
                break;
            case PhonebookUpdate:
                result = "PhonebookUpdate";
                break;
            case PhonebookDelete:
                result = "PhonebookDelete";
                break;
            case PhonebookRecordGet:
                result = "PhonebookRecordGet";
                break;
            case UchatGetProfile:
                result = "UchatGetProfile";
                break;
            case GroupAvatarUpdate:
                result = "GroupAvatarUpdate";
                break;
            case GroupAvatarRequest:
                result = "GroupAvatarRequest";
                break;
            case UserAvatarRequest:
                result = "UserAvatarRequest";
                break;
            case UserAvatarUpdate:
                result = "UserAvatarUpdate";
                break;
            case GetContactDetailsFromDifferentServer:
                result = "GetContactDetailsFromDifferentServer";
                break;
            case LoadMoreMessages:
                result = "LoadMoreMessages";
                break;
            case LoadMoreGroupMessages:
                result = "LoadMoreGroupMessages";
                break;
            case GetMessagesState:
                result = "GetMessagesState";
                break;
            case GetSingleMessagesState:
                result = "GetSingleMessagesState";
                break;
            case GetGroupMessagesState:
                result = "GetGroupMessagesState";
                break;
            case PrepareSMSAccount:
                result = "PrepareSMSAccount";
                break;
        }

        return result;
    }

    /**
     * Returns the path appended to the base URL: a verb segment (get, post, put or delete,
     * sometimes after v1/ or v2/), then a server segment from the imUrl or appUrl string resource,
     * then the resource path filled from pathParams. A key absent from pathParams is concatenated
     * as the text null.
     */
    public static String buildPath(Context context, MessagingAction action, Map<String, String> queryParams, Map<String, String> pathParams) {
        String result = null;

        String im_url = context.getString(R.string.imUrl);
        String app_url = context.getString(R.string.appUrl);

        switch (action)
        {
            case Initialize:
                // The API version is read from PermissionChecker on every call; Initialize
                // switches between v2/ and no prefix, while GetUnreadMessages, GroupHistoryGet,
                // LoadMoreMessages and LoadMoreGroupMessages switch between v2/ and v1/.
                if (PermissionChecker.useV2Api(context)) {
                    result = "v2/post/" + im_url + "/user/" + pathParams.get("username") + "/init";
                } else {
                    result = "post/" + im_url + "/user/" + pathParams.get("username") + "/init";
                }
                break;
            case InitChatLog:
                result = "get/" + im_url + "/user/" + pathParams.get("username") + "/messages";
                break;
            case GetUnreadMessages:
                if (PermissionChecker.useV2Api(context)) {
                    result = "v2/get/" + im_url + "/user/" + pathParams.get("username") + "/unread";
                } else {
                    result = "v1/get/" + im_url + "/user/" + pathParams.get("username") + "/unread";
                }
                break;
            case GroupGet:
                result = "get/" + im_url + "/group/" + pathParams.get("unique_id") + "/";
                break;
            case GroupHistoryGet:
                if (PermissionChecker.useV2Api(context)) {
                    result = "v2/get/" + im_url + "/group/" + pathParams.get("unique_id") + "/history";
                } else {
                    result = "v1/get/" + im_url + "/group/" + pathParams.get("unique_id") + "/history";
                }
                break;
            case GroupCreate:
                result = "post/" + im_url + "/group/";
                break;
            case GroupMemberAdd:
                result = "post/" + im_url + "/group/" + pathParams.get("unique_id") + "/member";
                break;
            case GroupMemberRemove:
                // The path verb is delete, but getHttpMethod sends this action as POST; for this
                // and the other put and delete paths the verb is carried only in the path.
                result = "delete/" + im_url + "/group/" + pathParams.get("unique_id") + "/member/" + pathParams.get("username");
                break;
            case GroupMemberToAdmin:
                result = "put/" + im_url + "/group/" + pathParams.get("unique_id") + "/member/" + pathParams.get("username");
                break;
            case GroupNameUpdate:
                result = "put/" + im_url + "/group/" + pathParams.get("unique_id") + "/";
                break;
            case AttachmentDownload:
                result = "get/" + im_url + "/attachment/" + pathParams.get("fileid");
                break;
            case AttachmentUpload:
                result = "post/" + im_url + "/attachment/";
                break;
            case SendDiagnose:
                result = "post/" + app_url + "/diagnosis/";
                break;
            case PhonebookCreate:
                result = "post/" + app_url + "/phonebook/";
                break;
            case PhonebookUpdate:
                result = "put/" + app_url + "/phonebook/" + pathParams.get("id");
                break;
            case PhonebookDelete:
                result = "delete/" + app_url + "/phonebook/" + pathParams.get("id");
                break;
            case PhonebookRecordGet:
                result = "get/" + app_url + "/phonebook/" + pathParams.get("id");
                break;
            case UchatGetProfile:
                result = "get/" + app_url + "/profile/" + pathParams.get("id");
                break;
            case GroupAvatarUpdate:
                result = "put/" + im_url + "/group/" + pathParams.get("unique_id") + "/avatar";
                break;
            case GroupAvatarRequest:
                result = "get/" + im_url + "/group/" + pathParams.get("unique_id") + "/avatar";
                break;
            case UserAvatarRequest:
                result = "get/" + im_url + "/user/" + pathParams.get("username") + "/avatar";
                break;
            case UserAvatarUpdate:
                result = "put/" + im_url + "/user/" + pathParams.get("username") + "/avatar";
                break;
            case GetContactDetailsFromDifferentServer:
                // Uses the literal segment im instead of the imUrl resource. The username here is
                // the caller's own name as set by ContactLookup; the contact being searched for
                // travels in the query parameter.
                result = "get/" + "im" + "/user/" + pathParams.get("username") + "/contact";
                break;
            case LoadMoreMessages:
                if (PermissionChecker.useV2Api(context)) {
                    result = "v2/get/" + im_url + "/user/" + pathParams.get("username") + "/history";
                } else {
                    result = "v1/get/" + im_url + "/user/" + pathParams.get("username") + "/history";
                }
                break;
            case LoadMoreGroupMessages:
                if (PermissionChecker.useV2Api(context)) {
                    result = "v2/get/" + im_url + "/group/" + pathParams.get("group_id") + "/history";
                } else {
                    result = "v1/get/" + im_url + "/group/" + pathParams.get("group_id") + "/history";
                }
                break;
            case GetMessagesState:
                result = "get/" + im_url + "/user/" + pathParams.get("user") + "/messages/state";
                break;
            case GetSingleMessagesState:
                result = "get/" + im_url + "/user/" + pathParams.get("user") + "/message/" + pathParams.get("messageId");
                break;
            case GetGroupMessagesState:
                result = "get/" + im_url + "/group/" + pathParams.get("group_id") + "/message/" + pathParams.get("messageId");
                break;
            case PrepareSMSAccount:
                result = "post/" + im_url + "/account/prepare";
                break;
        }

        // For GET requests the query params are appended to the path
        if(getHttpMethod(action, false) == Request.Method.GET && queryParams != null) {
            // Entries are joined in HashMap iteration order, so parameter order in the URL is not
            // fixed. Keys and values are percent-encoded by Uri.encode; for example {query=a b}
            // gives ?query=a%20b. An empty map appends nothing, and POST actions skip this block
            // entirely.
            boolean first = true;
            for (Map.Entry<String, String> e : queryParams.entrySet()) {
                if(first) {
                    result += "?";
                    first = false;
                }
                else {
                    result += "&";
                }

                result += Uri.encode(e.getKey()) + "=" + Uri.encode(e.getValue());
            }
        }

        return result;
    }

    public static int getHttpMethod(MessagingAction action, boolean log) {
        // GET is the default, so any action not listed below, including a newly added constant, is
        // sent as GET.
        int result = com.android.volley.Request.Method.GET;

        switch (action) {
            case Initialize:
            case SendDiagnose:
            case PhonebookCreate:
            case PhonebookUpdate:
            case PhonebookDelete:
            case UserAvatarUpdate:
            case GroupAvatarUpdate:
            case GroupCreate:
            case GroupMemberAdd:
            case GroupMemberRemove:
            case GroupMemberToAdmin:
            case GroupNameUpdate:
            case PrepareSMSAccount:
            case AttachmentUpload:
                // Every action whose path starts with put/ or delete/ is in this list, so all of
                // them go out as POST.
                result = com.android.volley.Request.Method.POST;
                break;
        }

        // The banner shows only POST or GET, not the put or delete verb carried in the path.
        if (log) Logger2.debug("********** Request: " + getActionName(action) + " " + (result == com.android.volley.Request.Method.POST ? "(POST)" : "(GET)") + " **********");
        return result;
    }

    public static String buildUrl(Context context, MessagingAction action, Map<String, String> queryParams, Map<String, String> pathParams) {
        // The paths from buildPath have no leading slash, so any separator between base and path
        // must come from getBaseUrl.
        String result = getBaseUrl(context) + buildPath(context, action, queryParams, pathParams);

        Logger2.debug("Url: " + result);
        return result;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on every call, so the timestamp reflects the moment the headers are
        // requested.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Logger2.debug("Header: Content-Type = application/x-www-form-urlencoded");

        String userAgent = NetworkManager.getUserAgent(context);
        headers.put("User-Agent", userAgent);
        Logger2.debug("User-Agent: " + userAgent);

        // The token is read from the session on every call, not captured when the request was
        // built.
        String mobile = session.getToken();
        headers.put("X-frSIP-App-Token", mobile);
        Logger2.debug("Header: X-frSIP-Mobile = " + mobile);

        long millis = AppUtils.getCurrentTimeMillis();
        // Integer division turns milliseconds into whole seconds; for example 1234567890999 ms
        // becomes "1234567890".
        String clientTimestamp = millis / 1000 + "";
        headers.put("X-Client-Timestamp", clientTimestamp);
        Logger2.debug("Header: X-Client-Timestamp = " + clientTimestamp);

        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns a copy, so changes to the result do not reach params; for GET requests params is
        // unset and the result is empty.
        Map<String, String> result = new HashMap<String, String>();
        if(params != null) {
            for(String key : params.keySet())
                result.put(key, params.get(key));
        }

        return result;
    }
}
