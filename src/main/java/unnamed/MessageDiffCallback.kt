package unnamed

import androidx.recyclerview.widget.DiffUtil
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * Messages are the same row when their ids match, and unchanged when all their parts are equal.
 */
class MessageDiffCallback : DiffUtil.ItemCallback<MessageDetails>() {
    override fun areItemsTheSame(oldItem: MessageDetails, newItem: MessageDetails): Boolean =
        oldItem.message.messageId == newItem.message.messageId

    override fun areContentsTheSame(oldItem: MessageDetails, newItem: MessageDetails): Boolean =
        oldItem == newItem
}
