package unnamed;

import android.content.Context;

import com.welsanor.messaging.crosssite.DomainManager;

import java.util.List;

import org.json.JSONArray;

/**
 * Fetches the unread group chat messages, from the local server or, with cross-site domains, from
 * each server in turn (results merged, one callback).
 */
public final class UnreadGroupHelper {

    public interface UnreadCallback extends UnreadMessagesFetcher.UnreadCallback {
    }

    private UnreadGroupHelper() {
    }

    public static void fetchUnreadGroupMessages(Context context, String resource, UnreadCallback callback) {
        UnreadMessagesFetcher.fetch(context, resource, null, true, callback);
    }

    public static void fetchUnreadPerServer(Context context, String resource, UnreadCallback callback) {
        List<String> servers = DomainManager.Companion.getDomainKeys(context);
        if (servers.isEmpty()) {
            fetchUnreadGroupMessages(context, resource, callback);
            return;
        }
        fetchNext(context, resource, servers, 0, new JSONArray(), new JSONArray(), callback);
    }

    private static void fetchNext(final Context context, final String resource, final List<String> servers, final int index,
                                  final JSONArray messages, final JSONArray readStatus, final UnreadCallback callback) {
        if (index >= servers.size()) {
            callback.onSuccess(messages, readStatus);
            return;
        }
        UnreadMessagesFetcher.fetch(context, resource, servers.get(index), true, new UnreadMessagesFetcher.UnreadCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray, JSONArray status) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    messages.put(jsonArray.opt(i));
                }
                for (int i = 0; status != null && i < status.length(); i++) {
                    readStatus.put(status.opt(i));
                }
                fetchNext(context, resource, servers, index + 1, messages, readStatus, callback);
            }

            @Override
            public void onError(String s) {
                callback.onError(s);
            }
        });
    }
}
