/*
 * Sends one InitChatLog request on the messaging request queue for the signed-in user, with the
 * user name as a path parameter and the limit as a query parameter. The response listener checks
 * that there is a body and that its success flag is set, then hands the two record arrays to the
 * callback. The error listener passes the error text on. Each branch ends in a single call to the
 * callback.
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
 * Fetches the latest messages of every conversation (the chat log on a fresh sign-in):
 * GET get/{imUrl}/user/{username}/messages?limit=..., answered with "groupchat" and "chat" records.
 */
public final class RecentMessagesFetcher {

    public interface FetchCallback {
        void onSuccess(JSONArray jsonArrayGroupChat, JSONArray jsonArrayChat);

        void onError(String error);
    }

    private RecentMessagesFetcher() {
    }

    public static void fetch(final Context context, int limit, final FetchCallback callback) {
        final NetworkManager queue = Messaging.getInstance().getRequestQueue();
        final MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.InitChatLog;

        Map<String, String> pathParams = new HashMap<>();
        pathParams.put("username", Profile.getUsername(context));
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("limit", String.valueOf(limit));

        queue.addToRequestQueue(new MessagingRequest(queue, action, queryParams, pathParams,
                new MessagingRequest.MessagingResponseListener(action) {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Checked before the base listener runs, so a null body reaches the
                        // callback as an error instead of being passed on.
                        if (response == null) {
                            callback.onError("InitChatLog without response");
                            return;
                        }
                        super.onResponse(response);
                        // A response without a success field counts as a failure.
                        if (!response.optBoolean("success", false)) {
                            callback.onError("InitChatLog failed");
                            return;
                        }
                        JSONArray groupChat = response.optJSONArray("groupchat");
                        JSONArray chat = response.optJSONArray("chat");
                        // A missing array becomes an empty one, so onSuccess never receives null.
                        // For example, a response with only chat records gives an empty group chat
                        // array.
                        callback.onSuccess(groupChat != null ? groupChat : new JSONArray(), chat != null ? chat : new JSONArray());
                    }
                },
                new MessagingRequest.MessagingErrorListener(context, queue, action) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        // A Volley error can have no message; in that case the callback gets an
                        // empty string.
                        callback.onError(error.getMessage() != null ? error.getMessage() : "");
                    }
                }));
    }
}
