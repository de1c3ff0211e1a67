/*
 * Requests the directory list once per call. The PhonebookList action is marked pending in
 * ContactsRequest, then a GET goes to the URL ContactsRequest builds, with its shared headers and
 * queue settings. Whichever callback runs clears the mark before the listener hears of it. A
 * failure first goes through ContactsErrorListener, which logs the failure and handles a 401, and
 * only then reaches the listener as the error's message.
 */
package com.welsanor.contacts.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

import unnamed.Logger2;

/**
 * Fetches the directory list ({@code get/<appUrl>/phonebook/view/list}, an object whose "list"
 * holds the entries) and hands it to a listener.
 */
public final class ContactsFetchCallbacks {

    public interface ContactsFetchListener {
        void onSuccess(JSONObject response);

        void onFailure(String nodata);
    }

    private ContactsFetchCallbacks() {
    }

    public static void requestContacts(final Context context, final ContactsFetchListener listener) {
        final ContactsRequest.ContactsAction action = ContactsRequest.ContactsAction.PhonebookList;
        // Set before the request is queued; there is one flag per action, not per call, so
        // overlapping calls share it.
        ContactsRequest.setActionPending(action, true);

        String url = ContactsRequest.buildUrl(context, action, null, null);

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            ContactsRequest.setActionPending(action, false);
            Logger2.debug(ContactsRequest.getActionName(action) + " response received");
            listener.onSuccess(response);
        }, new ContactsRequest.ContactsErrorListener(context, action) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // String.valueOf turns an error without a message into the text "null", so
                // onFailure never receives null.
                listener.onFailure(String.valueOf(error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ContactsRequest.headers(context);
            }
        };
        ContactsRequest.enqueue(context, request);
    }
}
