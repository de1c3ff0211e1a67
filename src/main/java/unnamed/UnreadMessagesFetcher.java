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
 * Fetches the one-to-one messages not yet delivered to this device (resource):
 * GET {v1|v2}/get/{imUrl}/user/{username}/unread, answered with the unread "messages" and the
 * "readStatus" of messages read elsewhere.
 */
public final class UnreadMessagesFetcher {

    public interface UnreadCallback {
        void onSuccess(JSONArray jsonArray, JSONArray readStatus);

        void onError(String s);
    }

    private UnreadMessagesFetcher() {
    }

    public static void fetchUnreadMessages(Context context, String resource, UnreadCallback callback) {
        fetch(context, resource, null, false, callback);
    }

    /** Shared with UnreadGroupHelper: isGroup asks for group chat messages, server for one site only. */
    static void fetch(final Context context, String resource, String server, boolean isGroup, final UnreadCallback callback) {
        final NetworkManager queue = Messaging.getInstance().getRequestQueue();
        final MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.GetUnreadMessages;

        Map<String, String> pathParams = new HashMap<>();
        pathParams.put("username", Profile.getUsername(context));
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("resource", resource);
        queryParams.put("type", isGroup ? "groupchat" : "chat");
        if (server != null) {
            queryParams.put("serverName", server);
        }

        queue.addToRequestQueue(new MessagingRequest(queue, action, queryParams, pathParams,
                new MessagingRequest.MessagingResponseListener(action) {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response == null) {
                            callback.onError("GetUnreadMessages without response");
                            return;
                        }
                        super.onResponse(response);
                        if (!response.optBoolean("success", false)) {
                            callback.onError("GetUnreadMessages failed");
                            return;
                        }
                        JSONArray messages = response.optJSONArray("messages");
                        callback.onSuccess(messages != null ? messages : new JSONArray(), response.optJSONArray("readStatus"));
                    }
                },
                new MessagingRequest.MessagingErrorListener(context, queue, action) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        callback.onError(error.getMessage() != null ? error.getMessage() : "");
                    }
                }));
    }
}
