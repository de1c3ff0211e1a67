package unnamed

import android.content.Context
import android.view.View
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * A plain text message row: the body in the bubble, no file or picture part.
 */
class PlaceholderViewHolder(context: Context, view: View, enabled: Boolean, messageViewModel: MessageViewModel)
    : MessageViewHolder(context, view, enabled, messageViewModel) {

    override fun bind(messageDetails: MessageDetails) {
        super.bind(messageDetails)
        showBody(messageDetails.message.body)
    }
}
