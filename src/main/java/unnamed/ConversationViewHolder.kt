package unnamed

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.presence.State
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ConversationDetails
import org.json.JSONObject
import com.welsanor.messaging.v2.data.Group

/**
 * One row of a conversation list (layout conversation_list_item): avatar with presence status,
 * name, server, last message, its date and the unread badge.
 */
class ConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val contentView: View = itemView.findViewById(R.id.conversationContent)
    val avatarView: ImageView = itemView.findViewById(R.id.ivConversationAvatar)
    val statusView: ImageView = itemView.findViewById(R.id.ivConversationStatus)
    val nameView: TextView = itemView.findViewById(R.id.tvConversationName)
    val serverView: TextView = itemView.findViewById(R.id.tvConversationServer)
    val bodyView: TextView = itemView.findViewById(R.id.tvConversationBody)
    val dateView: TextView = itemView.findViewById(R.id.tvConversationDate)
    val unreadView: TextView = itemView.findViewById(R.id.tvConversationUnread)

    /**
     * Fills the row of a conversation list (conversation list, archive): name, the server of a
     * cross-site peer, last message and date, avatar, presence (of the user, or from groupState for
     * a group) and the unread badge; taps go to listener with the row's position.
     */
    fun bind(context: Context, item: ConversationDetails, presences: Map<String, JSONObject>?,
             groupState: (Group, Map<String, JSONObject>) -> Int, listener: OnItemClickListener?) {
        val isGroup = item.conversation?.isGroup == true
        val group = item.group
        val user = item.user

        nameView.text = if (isGroup) group?.name ?: "" else user?.getName(context) ?: ""
        val crossSite = if (isGroup) group?.isCrosssite(context) == true else user?.isCrosssite(context) == true
        val serverName = if (isGroup) group?.serverName else user?.serverName
        if (crossSite && !serverName.isNullOrEmpty()) {
            serverView.text = context.getString(R.string.on_server, serverName)
            ViewUtils.show(serverView)
        } else {
            ViewUtils.hide(serverView)
        }

        val message = item.displayMessage?.message
        bodyView.text = message?.body ?: ""
        dateView.text = message?.let {
            DateFormatter.formatDate(it.dateTime) + " " + DateFormatter.formatTime(it.dateTime)
        } ?: ""

        AvatarLoader.loadAvatar(context, avatarView, (if (isGroup) group?.id else user?.id) ?: "",
            R.drawable.messaging_icon_04, isGroup)

        presenceMap = presences
        if (isGroup && group != null && presences != null) {
            bindState(statusView, groupState(group, presences))
        } else {
            bindStatus(context, item, statusView)
        }

        if (item.unreadMessageCount == 0) {
            ViewUtils.hide(unreadView)
        } else {
            unreadView.text = item.getTotalUnreadCount(context).toString()
            unreadView.setBackgroundResource(if (item.isSms) R.drawable.green_circle_white_border else R.drawable.blue_circle_white_border)
            ViewUtils.show(unreadView)
        }

        contentView.setOnClickListener { listener?.onItemClick(itemView, adapterPosition) }
        contentView.setOnLongClickListener {
            listener?.onItemLongClick(itemView, adapterPosition)
            true
        }
    }

    /**
     * Presence states by user id, as PresenceHelper publishes them; null hides the status.
     */
    var presenceMap: Map<String, JSONObject>? = null

    /**
     * Shows the presence of a one-to-one conversation's user; groups and users without a known
     * state show none.
     */
    fun bindStatus(context: Context, item: ConversationDetails, view: View) {
        val userId = if (item.conversation?.isGroup == true) null else item.user?.id
        val state = userId?.let { presenceMap?.get(it)?.optInt("state", 0) } ?: 0
        bindState(view, state)
    }

    /**
     * Shows the image of a presence state (State.getState() value); 0 or an unknown state hides it.
     */
    fun bindState(view: View, state: Int) {
        val presence = State.values().firstOrNull { it.state == state }
        if (presence == null || view !is ImageView) {
            view.visibility = View.GONE
        } else {
            view.setImageResource(presence.imageResource)
            view.visibility = View.VISIBLE
        }
    }
}
