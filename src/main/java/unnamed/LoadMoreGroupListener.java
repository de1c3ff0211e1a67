/*
 * Receives a page of older group messages and processes it as group history against the full JID.
 * The resulting list goes to handleLoadMoreMessages, whose emptyListener ignores extensions.
 * LoadMoreGroupFinishCallback then saves the still-fetchable flag and reports it.
 */
package unnamed;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.v2.data.Group;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;

public class LoadMoreGroupListener implements GroupHistoryFetcher.FetchCallback {
    public final ChatMessageManager manager;
    public final Group group;
    public final ChatMessageManager.LoadMoreGroupCallback callback;

    public LoadMoreGroupListener(ChatMessageManager manager, Group group, ChatMessageManager.LoadMoreGroupCallback callback) {
        this.manager = manager;
        this.group = group;
        this.callback = callback;
    }

    /**
     * Errors are only logged and forwarded to the caller; no fetch flag is changed here.
     */
    @Override
    public void onError(String s) {
        Logger2.debug("Network request for loadMoreGroupMessages failed");
        if (callback != null) {
            callback.onError(s);
        }
    }

    @Override
    public void onSuccess(final JSONArray jsonArray, final boolean isStillFetachable) {
        Logger2.debug("LoadMoreGroupMessages jsonArray: " + jsonArray.toString() + ", isStillFetachable" + isStillFetachable);
        ChatMessageManager.CompletionCallback finishCallback = new LoadMoreGroupFinishCallback(this, isStillFetachable);
        // An empty page skips ProcessMessagesTask, but processMessages still ends the manager's
        // group fetch.
        manager.processMessages(
                ChatMessageManager.getContext(manager),
                jsonArray,
                Messaging.getInstance().getFullJid(ChatMessageManager.getContext(manager)),
                true, true,
                list -> handleLoadMore(finishCallback, list)
        );
    }

    public final void handleLoadMore(ChatMessageManager.CompletionCallback finishCallback, List<Message> list) {
        ChatMessageManager.handleLoadMoreFor(manager, list, finishCallback);
    }
}
