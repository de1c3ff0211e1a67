/*
 * Handles the group history response started by fetchGroupInfo. The JSON array is processed
 * against the full JID as group, non-history messages, and the resulting list is handled with
 * GroupInfoFinishCallback, which ends the group fetch. A failed request ends the group fetch with
 * the error flag.
 */
package unnamed;

import com.welsanor.messaging.common.Messaging;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;

public class GroupInfoListener implements GroupInfoFetcher.FetchCallback {
    public final ChatMessageManager manager;

    public GroupInfoListener(ChatMessageManager manager, ChatMessageManager.GroupInfoCallback callback) {
        this.manager = manager;
    }

    @Override
    public void onError(String s) {
        ChatMessageManager.notifyFetchFailed(manager, true);
    }

    @Override
    public void onSuccess(JSONArray jsonArrayHistory) {
        Logger2.debug("jsonArrayHistory: " + jsonArrayHistory.toString());
        // An empty or null array skips the task, and processMessages ends the group fetch
        // directly.
        manager.processMessages(
                ChatMessageManager.getContext(manager),
                jsonArrayHistory,
                Messaging.getInstance().getFullJid(ChatMessageManager.getContext(manager)),
                true, false,
                list -> handleMessages(list)
        );
    }

    public final void handleMessages(List<Message> list) {
        ChatMessageManager.handleMessagesFor(manager, list, new GroupInfoFinishCallback(this));
    }
}
