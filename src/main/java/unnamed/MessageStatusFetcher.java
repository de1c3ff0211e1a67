/*
 * Queues one GetMessagesState request for the signed-in user on the shared request queue and
 * reports the answer through Callback. since is sent unchanged as the query value, so the caller
 * decides how the time is formatted. A null answer, an answer without a true success flag, or a
 * network error each lead to onError. On success, both arrays are passed on as found.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.network.MessagingRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the delivery and read states of the user's messages since a time (epoch milliseconds):
 * GET get/{imUrl}/user/{user}/messages/state?since=..., answered with success, "messages" (the
 * one-to-one message states: msgId, state and their times) and "unacked" (group messages not yet
 * acknowledged by every member).
 */
public final class MessageStatusFetcher {

    public interface Callback {
        /**
         * Either array can be null when the answer lacks it or it is not an array, because
         * optJSONArray results are passed on without a check.
         */
        void onSuccess(JSONArray messages, JSONArray unAckedMessages);

        void onError(String message);
    }

    private MessageStatusFetcher() {
    }

    public static void fetch(final Context context, String since, final Callback callback) {
        final NetworkManager queue = Messaging.getInstance().getRequestQueue();
        final MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.GetMessagesState;

        Map<String, String> pathParams = new HashMap<>();
        // The user path parameter is the signed-in username from Profile, not an argument.
        pathParams.put("user", Profile.getUsername(context));
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("since", since);

        queue.addToRequestQueue(new MessagingRequest(queue, action, queryParams, pathParams,
                new MessagingRequest.MessagingResponseListener(action) {
                    @Override
                    public void onResponse(JSONObject response) {
                        // This check comes before the base listener, so a null answer reaches only
                        // the callback.
                        if (response == null) {
                            callback.onError("GetMessagesState without response");
                            return;
                        }
                        super.onResponse(response);
                        // optBoolean treats a missing or non-boolean success as false.
                        if (!response.optBoolean("success", false)) {
                            callback.onError("GetMessagesState failed");
                            return;
                        }
                        callback.onSuccess(response.optJSONArray("messages"), response.optJSONArray("unacked"));
                    }
                },
                new MessagingRequest.MessagingErrorListener(context, queue, action) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        // An error without a message gives the callback an empty string.
                        callback.onError(error.getMessage() != null ? error.getMessage() : "");
                    }
                }));
    }
}
