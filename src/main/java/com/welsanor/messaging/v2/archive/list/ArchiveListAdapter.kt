/*
 * Binds archived ConversationDetails rows into ConversationViewHolder views inflated from
 * conversation_list_item, reusing ConversationListAdapter.DIFF so rows match by conversation uid.
 * Each bind hands the holder the activity, the row, the presence map, a group-presence callback
 * into ArchiveListViewModel and the click listener.
 */
package com.welsanor.messaging.v2.archive.list

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.conversation.list.ConversationListAdapter
import com.welsanor.messaging.v2.data.ConversationDetails
import org.json.JSONObject
import unnamed.ConversationViewHolder
import unnamed.OnItemClickListener

/**
 * Rows of the archived conversations, drawn like the conversation list.
 */
class ArchiveListAdapter(
    private val activity: Activity,
    private val viewModel: ArchiveListViewModel
) : ListAdapter<ConversationDetails, ConversationViewHolder>(ConversationListAdapter.DIFF) {

    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Stays null until setPresenceStates is first called; the holder receives it as is, null
     * included.
     */
    private var presenceStates: HashMap<String, JSONObject>? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    /**
     * Presence states by user id; a new map redraws the rows.
     */
    fun setPresenceStates(states: HashMap<String, JSONObject>) {
        presenceStates = states
        notifyDataSetChanged()
    }

    /**
     * The row's conversation uid, or its position when it has no conversation: uid 12 gives 12,
     * and a conversation-less row at position 3 gives 3.
     */
    override fun getItemId(position: Int): Long = getItem(position).conversation?.uid ?: position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder =
        ConversationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.conversation_list_item, parent, false))

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        // The group callback gives the view model the group's uid and a fresh HashMap copy of the
        // presences it receives.
        holder.bind(activity, getItem(position), presenceStates,
            { group, presences -> viewModel.getGroupPresence(group.uid, HashMap(presences)) }, onItemClickListener)
    }
}
