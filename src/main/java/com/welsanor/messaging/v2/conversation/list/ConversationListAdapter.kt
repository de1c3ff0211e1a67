package com.welsanor.messaging.v2.conversation.list

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ConversationDetails
import org.json.JSONObject
import unnamed.ConversationViewHolder
import unnamed.OnItemClickListener

/**
 * Rows of the conversation list: one per conversation, with the last message, the unread badge and
 * the presence of the user (or, for a group, of its members).
 */
class ConversationListAdapter(
    private val activity: Activity,
    private val viewModel: ConversationListViewModel
) : ListAdapter<ConversationDetails, ConversationViewHolder>(DIFF) {

    var onItemClickListener: OnItemClickListener? = null

    /**
     * Presence states by user id; a new map redraws the rows.
     */
    var presenceMap: HashMap<String, JSONObject>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemId(position: Int): Long = getItem(position).conversation?.uid ?: position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder =
        ConversationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.conversation_list_item, parent, false))

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        holder.bind(activity, getItem(position), presenceMap,
            { group, presences -> viewModel.getGroupPresenceState(group.uid, HashMap(presences)) }, onItemClickListener)
    }

    companion object {
        /** Rows are the same conversation when their uids match. */
        val DIFF = object : DiffUtil.ItemCallback<ConversationDetails>() {
            override fun areItemsTheSame(oldItem: ConversationDetails, newItem: ConversationDetails) =
                oldItem.conversation?.uid == newItem.conversation?.uid

            override fun areContentsTheSame(oldItem: ConversationDetails, newItem: ConversationDetails) =
                oldItem == newItem
        }
    }
}
