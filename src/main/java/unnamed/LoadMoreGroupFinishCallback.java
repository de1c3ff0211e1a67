/*
 * Completion for a page of older group messages. It stores whether more history can be fetched,
 * keyed by the user's address and the group's domain-qualified id. It then reports the same flag
 * to the caller, if there is one.
 */
package unnamed;

import com.welsanor.frsiplibrary.profile.Profile;

public class LoadMoreGroupFinishCallback implements ChatMessageManager.CompletionCallback {
    public final LoadMoreGroupListener listener;
    public final boolean isStillFetchable;

    public LoadMoreGroupFinishCallback(LoadMoreGroupListener listener, boolean isStillFetachable) {
        this.listener = listener;
        this.isStillFetchable = isStillFetachable;
    }

    @Override
    public void onComplete() {
        // Runs only after every batch of the page has been handled, so the flag is saved after the
        // messages.
        MessageHistory.saveStillFetchable(
                ChatMessageManager.getContext(listener.manager),
                Profile.getUserAddress(
                        ChatMessageManager.getContext(listener.manager)
                ),
                listener.group.getIdWithDomain(ChatMessageManager.getContext(listener.manager)),
                isStillFetchable
        );
        if (listener.callback != null) {
            listener.callback.onLoaded(isStillFetchable);
        }
    }
}
