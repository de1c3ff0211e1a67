/*
 * Fetches a single group's details from the messaging server and hands the JSON reply to a
 * caller's callback. The static Companion instance holds the only entry point, fetchGroup, which
 * enqueues a GroupGet request on the shared request queue; the anonymous response and error
 * listeners then relay the outcome to a GroupCallback, whose two methods split success from
 * failure.
 */
package com.welsanor.messaging.network;

import android.content.Context;

import com.android.volley.VolleyError;
import com.welsanor.messaging.common.Messaging;

import java.util.Map;

import org.json.JSONObject;

import unnamed.Logger2;
import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

/**
 * Group requests to the messaging server
 */

public final class GroupRequests {
    public static final Companion Companion = new Companion();

    public static final class Companion {

        /**
         * fetches all the detail of a given group
         * @param context App Context Object.
         * @param roomIdForApiRequest The room id of the group being requested.
         */
        public final void fetchGroup(Context context, final String roomIdForApiRequest, final GroupCallback callback) {
            NetworkManager networkManager = Messaging.getInstance().getRequestQueue();

            MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.GroupGet;
            // The room id travels as the single unique_id entry, in the argument slot that
            // MessagingInitializer fills with post-body data; the slot before it, which takes
            // query parameters there, is null.
            Map<String, String> params = MapsKt.mapOf(TuplesKt.to("unique_id", roomIdForApiRequest));

            networkManager.addToRequestQueue(new MessagingRequest(networkManager, action, null, params,
                    new MessagingRequest.MessagingResponseListener(action) {
                        @Override
                        public void onResponse(JSONObject response) {
                            super.onResponse(response);
                            Logger2.log(roomIdForApiRequest + " : " + response);
                            if (callback != null) {
                                callback.onSuccess(response);
                            }
                        }
                    }, new MessagingRequest.MessagingErrorListener(context, networkManager, action) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);

                    // A null callback is allowed: both listeners skip it, so the request still
                    // runs and the reply is only logged.
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }));
        }
    }

    public interface GroupCallback {
        void onSuccess(JSONObject jsonObject);
        void onFailure();
    }
}
