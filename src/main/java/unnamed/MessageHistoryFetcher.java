/*
 * Builds the parameters for one page of one-to-one history and passes them with an action to
 * request. request queues a MessagingRequest on the shared queue and turns the answer into a
 * single FetchCallback call. On success the callback gets the message array, never null, and the
 * remaining-pages flag. A missing answer, a success flag that is false or absent, or a network
 * error each lead to onError with a short text.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.network.MessagingRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a page of older one-to-one messages with a user, before msgId:
 * GET {v1|v2}/get/{imUrl}/user/{username}/history, answered with "messages" and whether older ones
 * remain ("isStillFetchable").
 */
public final class MessageHistoryFetcher {

    /**
     * isStillFetachable is false when the answer has no isStillFetchable value.
     */
    public interface FetchCallback {
        void onSuccess(JSONArray jsonArray, boolean isStillFetachable);

        void onError(String s);
    }

    private MessageHistoryFetcher() {
    }

    public static void fetch(Context context, String username, String msgId, int limit, String serverName, FetchCallback callback) {
        Map<String, String> pathParams = new HashMap<>();
        // The path names the signed-in user from Profile. The username argument is the other
        // party, and it goes with serverName into the with query value.
        pathParams.put("username", Profile.getUsername(context));
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("with", DomainManager.buildJid(context, username, serverName));
        queryParams.put("msgId", msgId);
        // limit is sent as decimal text; for example, 20 becomes "20".
        queryParams.put("limit", String.valueOf(limit));
        request(context, MessagingRequest.MessagingAction.LoadMoreMessages, queryParams, pathParams, callback);
    }

    /** Shared with GroupHistoryFetcher: same answer shape. */
    static void request(final Context context, final MessagingRequest.MessagingAction action, Map<String, String> queryParams,
                        Map<String, String> pathParams, final FetchCallback callback) {
        final NetworkManager queue = Messaging.getInstance().getRequestQueue();
        queue.addToRequestQueue(new MessagingRequest(queue, action, queryParams, pathParams,
                new MessagingRequest.MessagingResponseListener(action) {
                    @Override
                    public void onResponse(JSONObject response) {
                        // This check comes before the base listener, so a null answer reaches only
                        // the callback.
                        if (response == null) {
                            callback.onError(MessagingRequest.getActionName(action) + " without response");
                            return;
                        }
                        // The base handling runs before the success check, so it also sees failed
                        // answers.
                        super.onResponse(response);
                        if (!response.optBoolean("success", false)) {
                            callback.onError(MessagingRequest.getActionName(action) + " failed");
                            return;
                        }
                        // optJSONArray gives null when messages is missing or is not an array, and
                        // an empty array is passed in its place.
                        JSONArray messages = response.optJSONArray("messages");
                        callback.onSuccess(messages != null ? messages : new JSONArray(), response.optBoolean("isStillFetchable", false));
                    }
                },
                new MessagingRequest.MessagingErrorListener(context, queue, action) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        // A VolleyError may carry no message; the callback then gets an empty
                        // string instead of null.
                        callback.onError(error.getMessage() != null ? error.getMessage() : "");
                    }
                }));
    }
}
