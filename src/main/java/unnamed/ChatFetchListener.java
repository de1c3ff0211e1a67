/*
 * Takes a recent-messages response that holds separate group and one-to-one arrays and feeds each
 * array through the manager's processMessages. Group entries are addressed to the full JID and
 * chat entries to the bare JID. Finished group batches do nothing, while finished chat batches end
 * the manager's chat fetch. A failed request goes to the optional caller callback and ends the
 * chat fetch with the error flag.
 */
package unnamed;

import com.welsanor.messaging.common.Messaging;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;

public class ChatFetchListener implements RecentMessagesFetcher.FetchCallback {
    public final ChatMessageManager manager;
    public final ChatMessageManager.SimpleCallback callback;

    public ChatFetchListener(ChatMessageManager manager, ChatMessageManager.SimpleCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onError(String error) {
        if (this.callback != null) {
            this.callback.onError(error);
        }
        // Passes false, so only the chat flag is cleared with an error; this matches the
        // beginFetch(false) made by loadRecentMessages.
        ChatMessageManager.notifyFetchFailed(manager, false);
    }

    @Override
    public void onSuccess(JSONArray jsonArrayGroupChat, JSONArray jsonArrayChat) {
        Logger2.debug("jsonArrayGroupChat: " + jsonArrayGroupChat.toString());
        Logger2.debug("jsonArrayChat: " + jsonArrayChat.toString());
        manager.processMessages(
                ChatMessageManager.getContext(manager),
                jsonArrayGroupChat,
                Messaging.getInstance().getFullJid(ChatMessageManager.getContext(manager)),
                true, false,
                list -> handleGroupMessages(list)
        );
        manager.processMessages(
                ChatMessageManager.getContext(manager),
                jsonArrayChat,
                Messaging.getInstance().getBareJid(ChatMessageManager.getContext(manager)),
                false, false,
                list -> handleChatMessages(list)
        );
        // onDone runs as soon as both processMessages calls return; it does not wait for the batch
        // completion callbacks.
        if (this.callback != null) {
            this.callback.onDone();
        }
    }

    /**
     * Group batches finish with EmptyFinishCallback, so handling them leaves the fetch flags
     * unchanged.
     */
    public final void handleGroupMessages(List<Message> list) {
        ChatMessageManager.handleMessagesFor(manager, list, new EmptyFinishCallback(this));
    }

    public final void handleChatMessages(List<Message> list) {
        ChatMessageManager.handleMessagesFor(manager, list, new EndFetchFinishCallback(this));
    }
}
