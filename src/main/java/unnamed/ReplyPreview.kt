/*
 * Fills the screen's reply area with a text view showing the sender and body of the quoted
 * message, and wires taps on it to the listener. show creates the text view once with a tag and
 * reuses it on later calls. setListener may come before or after show, because the click handlers
 * read the listener only when tapped.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * The message being replied to, shown above the input (in the screen's reply area): who wrote it
 * and what it says. Tapping it reports the quoted message, the close button closes the preview.
 */
class ReplyPreview(
    private val activity: Activity,
    private val details: MessageDetails,
    private val isGroup: Boolean,
    private val roomId: String
) {
    private var listener: ReplyPreviewListener? = null

    fun setListener(listener: ReplyPreviewListener) {
        this.listener = listener
    }

    fun show() {
        // If the layout has no reply area, nothing is shown.
        val root = activity.findViewById<RelativeLayout>(R.id.rlReplyParent) ?: return
        var text = root.findViewWithTag<TextView>(TAG)
        if (text == null) {
            text = TextView(activity)
            text.tag = TAG
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.addRule(RelativeLayout.START_OF, R.id.ivCloseReply)
            // Converts 8dp to pixels: at density 2.0 this is 16.
            val padding = (8 * activity.resources.displayMetrics.density).toInt()
            text.setPadding(padding, padding, padding, padding)
            text.maxLines = 2
            root.addView(text, params)
        }
        // The user's own messages are labelled as from the user. In a one-to-one chat, a contact
        // without a name falls back to the room id.
        val sender = when {
            !details.message.isIncoming -> activity.getString(R.string.you)
            isGroup -> details.user.getName(activity)
            else -> details.user.getName(activity).ifEmpty { roomId }
        }
        text.text = sender + "\n" + details.getDisplayBody(activity)
        text.setOnClickListener { listener?.onReplyPreviewClicked(details.message.messageId) }
        root.findViewById<ImageView>(R.id.ivCloseReply)?.setOnClickListener {
            // This only hides the area; the text view stays and the next show reuses it.
            root.visibility = View.GONE
            listener?.onReplyPreviewClosed()
        }
        root.visibility = View.VISIBLE
    }

    private companion object {
        const val TAG = "reply_preview_text"
    }
}
