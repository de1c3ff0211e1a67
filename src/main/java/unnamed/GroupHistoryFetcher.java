/*
 * Asks the server for a page of a group's messages older than a given message. The request goes
 * through MessageHistoryFetcher, which sends it and calls the callback.
 */
package unnamed;

import android.content.Context;

import com.welsanor.messaging.network.MessagingRequest;
import com.welsanor.messaging.v2.data.Group;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a page of older group messages before msgId:
 * GET {v1|v2}/get/{imUrl}/group/{group_id}/history, answered like MessageHistoryFetcher.
 */
public final class GroupHistoryFetcher {

    /**
     * Adds no methods to MessageHistoryFetcher.FetchCallback, so any such callback works here
     * under a group-specific type.
     */
    public interface FetchCallback extends MessageHistoryFetcher.FetchCallback {
    }

    private GroupHistoryFetcher() {
    }

    public static void fetch(Context context, Group group, String msgId, int limit, FetchCallback callback) {
        Map<String, String> pathParams = new HashMap<>();
        // The group's id comes from getIdForApiRequests with the context. limit is sent as text,
        // so 20 becomes "20".
        pathParams.put("group_id", group.getIdForApiRequests(context));
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("msgId", msgId);
        queryParams.put("limit", String.valueOf(limit));
        MessageHistoryFetcher.request(context, MessagingRequest.MessagingAction.LoadMoreGroupMessages, queryParams, pathParams, callback);
    }
}
