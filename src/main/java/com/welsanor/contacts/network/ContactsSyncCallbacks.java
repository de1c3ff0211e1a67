/*
 * Requests every phonebook entry, with allfields=1 as the only query parameter, using
 * ContactsRequest's URL, headers and queue settings. The PhonebookGet action is marked pending
 * before queuing, and whichever callback runs clears it. On failure, ContactsErrorListener logs
 * the failure and handles a 401 first, then the listener gets the error's message. On success, the
 * parsed JSON array is handed over unchanged, after its length is logged.
 */
package com.welsanor.contacts.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import unnamed.Logger2;

/**
 * Fetches the whole phonebook ({@code get/<appUrl>/phonebook}) and hands the entries to a
 * listener.
 */
public final class ContactsSyncCallbacks {

    public interface ContactsSyncListener {
        void onSuccess(JSONArray contacts);

        void onFailure(String nodata);
    }

    private ContactsSyncCallbacks() {
    }

    public static void requestContacts(final Context context, final ContactsSyncListener listener) {
        final ContactsRequest.ContactsAction action = ContactsRequest.ContactsAction.PhonebookGet;
        ContactsRequest.setActionPending(action, true);

        HashMap<String, String> params = new HashMap<>();
        // buildUrl appends this as the query, giving .../phonebook?allfields=1, since no id is
        // passed.
        params.put("allfields", "1");
        String url = ContactsRequest.buildUrl(context, action, params, null);

        Request<JSONArray> request = new JsonArrayRequest(url, contacts -> {
            ContactsRequest.setActionPending(action, false);
            Logger2.debug(ContactsRequest.getActionName(action) + " response: " + contacts.length());
            listener.onSuccess(contacts);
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
