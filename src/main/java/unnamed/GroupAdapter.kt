/*
 * Shows one row per group, with the group's name and id in its two text views. updateGroups
 * replaces the whole list and redraws every row. A tap on a row passes that row's group to
 * viewModel.selectGroup.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.meetMe.R
import com.welsanor.meetMe.conference.details.participants.invite.InviteGroupViewModel
import com.welsanor.messaging.v2.data.Group

/**
 * Groups to invite into a conference; a tap selects the group in the view model.
 */
class GroupAdapter(
    private val context: Context,
    private var groups: List<Group>,
    private val viewModel: InviteGroupViewModel
) : RecyclerView.Adapter<GroupAdapter.GroupViewHolder>() {

    class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.group_name)
        val members: TextView = view.findViewById(R.id.group_members)
    }

    fun updateGroups(groups: List<Group>) {
        this.groups = groups
        // Every row is rebound; no per-item change is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.mutual_groups_item, parent, false)
        return GroupViewHolder(view)
    }

    override fun getItemCount(): Int = groups.size

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group = groups[position]
        holder.name.text = group.name
        // The members view shows the group's id.
        holder.members.text = group.id
        // The listener is set again on every bind, so a recycled row selects the group it now
        // shows.
        holder.itemView.setOnClickListener { viewModel.selectGroup(group) }
    }
}
