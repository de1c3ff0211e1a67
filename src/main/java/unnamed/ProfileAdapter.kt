/*
 * Feeds the profile picker's RecyclerView from a private copy of the list given to setData. Each
 * row is a vertical LinearLayout holding a server header view and a profile view, and the binder
 * creates and fills both. The header is shown only on the first row of each run of equal server
 * names, so each row position is also its profile's position. Selection state comes from the
 * binder by position, and taps go to the click listener by the holder's current position.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.profile.LoginCredentials

/**
 * The rows of the profile picker, one per profile, in the order given (sorted by server). With
 * [showServer], the first profile of each server carries that server's header above it, so row
 * positions stay the profile positions the presenter selects by.
 */
class ProfileAdapter<S : View, P : View>(
    private val binder: ProfileItemBinder<S, P>,
    private val clickListener: ItemClickListener,
    private val showServer: Boolean
) : RecyclerView.Adapter<ProfileAdapter.Holder<S, P>>() {

    private val items = ArrayList<LoginCredentials>()

    class Holder<S : View, P : View>(val root: LinearLayout, val header: S, val profileView: P) :
        RecyclerView.ViewHolder(root)

    fun setData(data: List<LoginCredentials>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun getItem(adapterPosition: Int): LoginCredentials = items[adapterPosition]

    fun refreshItem(position: Int) {
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder<S, P> {
        val root = LinearLayout(parent.context)
        root.orientation = LinearLayout.VERTICAL
        root.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val header = binder.createServerHeaderView()
        val profileView = binder.createProfileView()
        root.addView(header)
        root.addView(profileView)
        return Holder(root, header, profileView)
    }

    override fun onBindViewHolder(holder: Holder<S, P>, position: Int) {
        val item = items[position]
        // Servers [A, A, B] give headers at rows 0 and 2. This depends on the list arriving
        // grouped by server; otherwise a server's header appears again further down.
        val firstOfServer = position == 0 || items[position - 1].serverName != item.serverName
        if (showServer && firstOfServer) {
            holder.header.visibility = View.VISIBLE
            binder.bindServerHeaderView(holder.header, item.serverName)
        } else {
            // Holders are recycled, so a header shown for an earlier row must be hidden again
            // here.
            holder.header.visibility = View.GONE
        }
        binder.bindProfileView(holder.profileView, item)
        binder.setItemActivated(holder.profileView, binder.isItemSelected(position))
        holder.profileView.setOnClickListener {
            // The position is read when the tap happens, not when the row is bound, so it stays
            // right after rows move. NO_POSITION means the row is being removed, and the tap is
            // dropped.
            val at = holder.adapterPosition
            if (at != RecyclerView.NO_POSITION && clickListener.isItemClickable(at)) {
                clickListener.onItemClick(at)
            }
        }
        holder.profileView.setOnLongClickListener {
            val at = holder.adapterPosition
            // A row that is being removed reports the long click as not handled.
            at != RecyclerView.NO_POSITION && clickListener.onItemLongClick(at)
        }
    }
}
