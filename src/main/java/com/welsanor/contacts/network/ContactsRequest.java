package com.welsanor.contacts.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import unnamed.Logger2;
import unnamed.NetworkManager;
import welsanor.com.root.R;
import java.net.HttpURLConnection;

/**
 * The legacy phonebook requests of the contacts database: their URLs under the profile's REST
 * base, which of them are in flight, and the error handling they share.
 */
public final class ContactsRequest {

    /** The phonebook calls. */
    public enum ContactsAction {
        /** {@code get/<appUrl>/phonebook}: every phonebook entry, as a JSON array. */
        PhonebookGet,
        /** {@code get/<appUrl>/phonebook/view/list}: the directory list, as {"list": [...]}. */
        PhonebookList
    }

    private static final Set<ContactsAction> pendingActions = EnumSet.noneOf(ContactsAction.class);

    private ContactsRequest() {
    }

    public static synchronized void setActionPending(ContactsAction action, boolean pending) {
        if (pending) {
            pendingActions.add(action);
        } else {
            pendingActions.remove(action);
        }
    }

    public static synchronized boolean isActionPending(ContactsAction action) {
        return pendingActions.contains(action);
    }

    public static String getActionName(ContactsAction action) {
        return action.name();
    }

    /**
     * The full URL of {@code action}: the REST base, the action's path, the optional {@code id} as a
     * last path segment and {@code params} as the query.
     */
    public static String buildUrl(Context context, ContactsAction action, Map<String, String> params,
            String id) {
        String appUrl = context.getString(R.string.appUrl);
        String path;
        switch (action) {
            case PhonebookList:
                path = "get/" + appUrl + "/phonebook/view/list";
                break;
            case PhonebookGet:
            default:
                path = "get/" + appUrl + "/phonebook";
                break;
        }
        if (id != null && !id.isEmpty()) {
            path += "/" + Uri.encode(id);
        }
        Uri.Builder builder = Uri.parse(FrsipRequest.getBaseUrl(context) + path).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /** The headers every phonebook call sends: the user agent and the app token. */
    public static Map<String, String> headers(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", NetworkManager.getUserAgent(context));
        headers.put("X-frSIP-App-Token", NetworkManager.getInstance(context).getToken());
        return headers;
    }

    /** Queues a phonebook call: 15 s timeout, 3 retries, never cached. */
    public static void enqueue(Context context, Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 3, 1));
        request.setShouldCache(false);
        NetworkManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Logs a failed phonebook call and marks it no longer pending. A 401 means the app token is no
     * longer valid: it is cleared and the application is told to sign out.
     */
    public static class ContactsErrorListener implements Response.ErrorListener {

        public final Context context;

        public final ContactsAction action;

        public ContactsErrorListener(Context context, ContactsAction action) {
            this.context = context;
            this.action = action;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            setActionPending(action, false);
            int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            Logger2.error("Error(" + getActionName(action) + "): " + error + " " + status);
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                NetworkManager.getInstance(context).clearToken();
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        }
    }
}
