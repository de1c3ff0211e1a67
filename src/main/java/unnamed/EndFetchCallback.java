/*
 * Completion callback that ends either the chat or the group fetch, chosen by isGroup, once all
 * message batches have been handled.
 */
package unnamed;

public class EndFetchCallback implements ChatMessageManager.CompletionCallback {
    public final ChatMessageManager manager;
    public final boolean isGroup;

    public EndFetchCallback(ChatMessageManager manager, boolean isGroup) {
        this.manager = manager;
        this.isGroup = isGroup;
    }

    @Override
    public void onComplete() {
        ChatMessageManager.endFetchFor(manager, isGroup);
    }
}
