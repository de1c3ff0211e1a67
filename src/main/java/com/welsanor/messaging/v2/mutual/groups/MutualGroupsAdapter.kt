/*
 * Binds a list of groups to rows that show the group's name, avatar and participant text, and
 * forwards row taps to the view model. Participant text is fetched again on every bind, off the
 * main thread. setGroups swaps in a whole new list at once.
 */
package com.welsanor.messaging.v2.mutual.groups

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.Group
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AvatarLoader
import unnamed.Logger2

class MutualGroupsAdapter(
    val context: Context,
    val viewModel: MutualGroupsViewModel
): RecyclerView.Adapter<MutualGroupsAdapter.ViewHolder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)
    var groups: List<Group> = emptyList()
        private set

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val group = groups[position]
        holder.groupName.text = group.name
        // Tagging the row with the group uid lets the async result below tell when a recycled
        // holder now shows another group.
        holder.groupMembers.tag = group.uid
        // The participant lookup runs on the IO dispatcher, and only the text update switches back
        // to Main, since views must be changed on the main thread.
        viewModel.viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val participants = viewModel.getParticipantsForGroup(group.uid)
                withContext(Dispatchers.Main) {
                    // Drops the result if the holder was rebound in the meantime. For example, a
                    // row bound to uid A and then to B keeps B's text, even if A's lookup finishes
                    // last.
                    if (holder.groupMembers.tag == group.uid) {
                        holder.groupMembers.text = participants
                    }
                }
            }
        }

        AvatarLoader.loadAvatar(context, holder.groupPic,  group.id, R.drawable.messaging_icon_04, true)

        holder.parentView.setOnClickListener {
            viewModel.openConversation(group.uid)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.mutual_groups_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = groups.size

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val parentView: RelativeLayout = itemView.findViewById(R.id.parent_view)
        val groupName: TextView = itemView.findViewById(R.id.group_name)
        val groupMembers: TextView = itemView.findViewById(R.id.group_members)
        val groupPic: ImageView = itemView.findViewById(R.id.group_pic)
    }

    /**
     * Replaces the list wholesale and redraws every row, since no diff is computed.
     */
    fun setGroups(data: List<Group>){
        groups = data
        Logger2.d(" setGroups %s",data)
        notifyDataSetChanged()
    }
}
