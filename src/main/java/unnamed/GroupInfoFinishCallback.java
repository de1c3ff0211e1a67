/*
 * Ends the manager's group fetch once GroupInfoListener's history batches have all been handled.
 */
package unnamed;

public class GroupInfoFinishCallback implements ChatMessageManager.CompletionCallback {
    public final GroupInfoListener listener;

    public GroupInfoFinishCallback(GroupInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {
        ChatMessageManager.endFetchFor(listener.manager, true);
    }
}
