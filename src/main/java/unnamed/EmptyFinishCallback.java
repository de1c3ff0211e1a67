/*
 * No-op completion used by ChatFetchListener for group batches, so finishing them changes no fetch
 * state.
 */
package unnamed;

public class EmptyFinishCallback implements ChatMessageManager.CompletionCallback {
    public final ChatFetchListener listener;

    public EmptyFinishCallback(ChatFetchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {

    }
}
