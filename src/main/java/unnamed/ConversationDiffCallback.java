/*
 * Tells RecyclerView's DiffUtil how to match conversation rows between an old list and a new list.
 */
package unnamed;

import com.welsanor.messaging.v2.data.ConversationDetails;
import kotlin.jvm.internal.Intrinsics;

public final class ConversationDiffCallback extends androidx.recyclerview.widget.DiffUtil.ItemCallback<ConversationDetails> {
    @Override
    public boolean areContentsTheSame(ConversationDetails oldItem, ConversationDetails newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        // Fields outside these four are ignored, so a change in them alone never causes a rebind.
        return Intrinsics.areEqual(oldItem.getGroup(), newItem.getGroup()) && Intrinsics.areEqual(oldItem.getUser(), newItem.getUser()) && Intrinsics.areEqual(oldItem.getDisplayMessage(), newItem.getDisplayMessage()) && oldItem.getUnreadMessageCount() == newItem.getUnreadMessageCount();
    }

    @Override
    public boolean areItemsTheSame(ConversationDetails oldItem, ConversationDetails newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        // Identity rests on the conversation alone, so a changed group, user, message or unread
        // count is reported as the same item with new contents, and the row is rebound rather than
        // removed and reinserted.
        return Intrinsics.areEqual(oldItem.getConversation(), newItem.getConversation());
    }
}
