package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ConversationDetails

/**
 * Search results over all conversations: the first plainItemCount rows are conversations whose
 * name matched (name marked), the rest are conversations with a matching message (message marked).
 * ConversationAdapter shows the results inside one conversation instead.
 */
open class BaseRecyclerAdapter(private val host: Activity) : RecyclerView.Adapter<ConversationViewHolder>() {

    var items: List<ConversationDetails> = listOf()
        private set

    /** Rows before this position are name matches. */
    var plainItemCount = 0
        private set

    /** The searched text, marked in the rows. */
    var highlightText = ""
        private set

    /** Hears taps on a row with the row's view and position. */
    var onItemClick: (View, Int) -> Unit = { _, _ -> }
        private set

    fun setOnItemClickListener(listener: (View, Int) -> Unit) {
        onItemClick = listener
    }

    fun setResults(results: List<ConversationDetails>, plainCount: Int, query: String) {
        items = results
        plainItemCount = plainCount
        highlightText = query
        notifyDataSetChanged()
    }

    /**
     * Shows "on <server>" for a peer of another server; an empty server name hides the line.
     */
    fun setServerText(view: TextView, serverName: String) {
        if (serverName.isEmpty()) {
            ViewUtils.hide(view)
        } else {
            view.text = view.context.getString(R.string.on_server, serverName)
            ViewUtils.show(view)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder =
        ConversationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.conversation_list_item, parent, false))

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        val item = items[position]
        val isGroup = item.conversation?.isGroup == true
        val name = if (isGroup) item.group?.name ?: "" else item.user?.getName(host) ?: ""
        val body = item.displayMessage?.message?.body ?: ""
        if (position < plainItemCount) {
            holder.nameView.text = MessageFormatter.highlight(host, highlightText, name, 0)
            holder.bodyView.text = body
        } else {
            holder.nameView.text = name
            holder.bodyView.text = MessageFormatter.highlight(host, highlightText, body, 0)
        }
        val crossSite = if (isGroup) item.group?.isCrosssite(host) == true else item.user?.isCrosssite(host) == true
        setServerText(holder.serverView, if (!crossSite) "" else (if (isGroup) item.group?.serverName else item.user?.serverName) ?: "")
        val date = item.displayMessage?.message?.dateTime
        holder.dateView.text = if (date == null) "" else DateFormatter.formatDate(date) + " " + DateFormatter.formatTime(date)
        AvatarLoader.loadAvatar(host, holder.avatarView, (if (isGroup) item.group?.id else item.user?.id) ?: "",
            R.drawable.messaging_icon_04, isGroup)
        holder.bindStatus(host, item, holder.statusView)
        ViewUtils.hide(holder.unreadView)
        holder.contentView.setOnClickListener { onItemClick(holder.itemView, position) }
    }
}
