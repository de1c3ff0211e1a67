/*
 * Ends the manager's chat fetch once ChatFetchListener's one-to-one batches have all been handled.
 */
package unnamed;

public class EndFetchFinishCallback implements ChatMessageManager.CompletionCallback {
    public final ChatFetchListener listener;

    public EndFetchFinishCallback(ChatFetchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {
        ChatMessageManager.endFetchFor(listener.manager, false);
    }
}
