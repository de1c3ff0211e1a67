/*
 * Requests a group's message history through the shared request queue and reports either the
 * "messages" array or an error text through FetchCallback. The response listener checks in turn
 * for a missing response, a false or absent success flag, and a missing array. Network failures
 * arrive through the error listener instead.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.network.MessagingRequest;
import com.welsanor.messaging.v2.data.Group;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the messages of a group since msgId (e.g. after joining it):
 * GET {v1|v2}/get/{imUrl}/group/{unique_id}/history, answered with "messages".
 */
public final class GroupInfoFetcher {

    /**
     * onSuccess receives the array, which may be empty; onError receives a short text.
     */
    public interface FetchCallback {
        void onSuccess(JSONArray jsonArrayHistory);

        void onError(String s);
    }

    private GroupInfoFetcher() {
    }

    public static void fetch(final Context context, Group group, String msgID, final FetchCallback callback) {
        final NetworkManager queue = Messaging.getInstance().getRequestQueue();
        final MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.GroupHistoryGet;

        Map<String, String> pathParams = new HashMap<>();
        pathParams.put("unique_id", group.getIdForApiRequests(context));
        Map<String, String> queryParams = new HashMap<>();
        // With no msgID, the msgId parameter is left out rather than sent empty.
        if (msgID != null) {
            queryParams.put("msgId", msgID);
        }

        queue.addToRequestQueue(new MessagingRequest(queue, action, queryParams, pathParams,
                new MessagingRequest.MessagingResponseListener(action) {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Checked before super.onResponse so the base listener is never handed
                        // null.
                        if (response == null) {
                            callback.onError("GroupHistoryGet without response");
                            return;
                        }
                        // The base listener sees every non-null response, including failed ones,
                        // before the success check.
                        super.onResponse(response);
                        // A response without a success field counts as failed.
                        if (!response.optBoolean("success", false)) {
                            callback.onError("GroupHistoryGet failed");
                            return;
                        }
                        JSONArray messages = response.optJSONArray("messages");
                        // A successful answer without "messages" still succeeds with an empty
                        // array, so onSuccess never gets null.
                        callback.onSuccess(messages != null ? messages : new JSONArray());
                    }
                },
                new MessagingRequest.MessagingErrorListener(context, queue, action) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        // A VolleyError may carry no message, and the callback then gets an empty
                        // string instead of null.
                        callback.onError(error.getMessage() != null ? error.getMessage() : "");
                    }
                }));
    }
}
