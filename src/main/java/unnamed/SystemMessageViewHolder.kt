package unnamed

import android.content.Context
import android.view.View
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * A system message row (member added, kicked, title changed, ...): the text the system message
 * gives for display, without delivery state.
 */
class SystemMessageViewHolder(private val context: Context, view: View, enabled: Boolean, messageViewModel: MessageViewModel)
    : MessageViewHolder(context, view, enabled, messageViewModel) {

    override fun bind(messageDetails: MessageDetails) {
        super.bind(messageDetails)
        showBody(messageDetails.getDisplayBody(context))
        setFailedStatusVisible(false)
    }
}
