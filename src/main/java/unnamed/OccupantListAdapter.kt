/*
 * RecyclerView adapter for group participants. Each row shows a name (the "you" string for the
 * current user), an id or SMS number coloured by type, a server label for cross-site users, a
 * default avatar, an admin indicator and an optional presence badge. The participant list and the
 * presence map are replaced through setters that each trigger a full rebind. setClickListener must
 * be called before any row is tapped, because the listener is lateinit.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.User

import java.util.HashMap

import org.json.JSONObject
import androidx.core.content.ContextCompat

class OccupantListAdapter(private val context: Context) : RecyclerView.Adapter<OccupantListAdapter.ParticipantViewHolder>() {

    /**
     * Receives the bound adapter position. A tap before setClickListener has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mClickListener: (Int) -> Unit

    private var participants : List<ParticipantUser> = emptyList()
    /**
     * Keyed by user id. Each value's "state" integer drives the presence badge, and an empty map
     * hides every badge.
     */
    private var presences : HashMap<String, JSONObject> = HashMap()


    fun setClickListener(action: (Int) -> Unit){
        mClickListener = action
    }

    /**
     * Replaces the whole list and rebinds every row, with no per-item diffing.
     */
    fun setParticipants(data : List<ParticipantUser>) {
        participants = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = participants.size

    /**
     * Initialized when the adapter is constructed and reused for every onCreateViewHolder call.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val displayContext = context

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        val mParticipant = participants[position]
        holder.name.text = if (mParticipant.user.isSelf(displayContext))
            displayContext.getString(R.string.you)
        else
            mParticipant.user.getName(displayContext)
        if (mParticipant.user.isSms()) {
            // SMS users show a prefixed, stripped number in a distinct colour. Both branches set
            // the colour, so recycled rows never keep the other type's colour.
            holder.number.text = "SMS: " + AppUtils.removeSmsPrefix(mParticipant.user.id)
            ImageLoader2.setTextColor(
                holder.number,
                ContextCompat.getColor(context, R.color.sms_message_item_color)
            )
        } else {
            holder.number.text = mParticipant.user.id
            ImageLoader2.setTextColor(
                holder.number,
                ContextCompat.getColor(context, R.color.colorPrimary)
            )
        }

        val tvServer = holder.server
        // Visibility is set on every bind, so a recycled cross-site row is hidden again for local
        // users.
        tvServer.visibility = if (mParticipant.user.isCrosssite(displayContext)) View.VISIBLE else View.GONE
        tvServer.text = displayContext.getString(R.string.on_server, mParticipant.user.serverName)

        // Cross-site users get their avatar keyed by JID and others by plain id, so the same id on
        // two servers gets different default avatars.
        AvatarLoader.loadDefaultAvatar(
                context, holder.avatar,
                if (mParticipant.user.isCrosssite(context)) mParticipant.user.getJid(context)
                else mParticipant.user.id, false
        )

        // INVISIBLE rather than GONE keeps the row layout the same width for admins and
        // non-admins.
        holder.ownerIndicator2.visibility =
                if (mParticipant.participant.isAdmin) View.VISIBLE else View.INVISIBLE

        bindPresence(holder, mParticipant.user)

        // The position is captured at bind time. Full rebinds after each setter keep it current
        // with the list.
        holder.root.setOnClickListener { mClickListener.invoke(position) }
    }

    /**
     * Shows the badge only when the last-login server version is at least 5.3 and the map holds
     * the user's id with a non-zero state. For example, a state of 2 gives a visible badge set to
     * status 2, while a state of 0, a missing id, an empty map or an older server gives GONE.
     */
    fun bindPresence(holder: ParticipantViewHolder, user: User) {
        if (AppUtils.isVersionAtLeast(AppUtils.getLastLoginServerVersion(displayContext), "5.3")) {
            if (presences.isNotEmpty()) {
                if (presences.containsKey(user.id)) {
                    // The `?: 0` fallback only covers a null value stored under the key. A state
                    // of zero is treated the same as no presence.
                    val presenceState = presences[user.id]?.getInt("state") ?: 0
                    if(presenceState == 0) {
                        holder.presenceView.visibility = View.GONE
                    } else {
                        holder.presenceView.visibility = View.VISIBLE
                        holder.presenceView.setStatus(presenceState, "", false, true)
                    }
                } else {
                    holder.presenceView.visibility = View.GONE
                }
            } else {
                holder.presenceView.visibility = View.GONE
            }
        } else {
            holder.presenceView.visibility = View.GONE
        }
    }


    override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
    ): ParticipantViewHolder {
        val view = inflater.inflate(R.layout.group_occupant_list_item_v2, parent, false)
        return ParticipantViewHolder(view)
    }

    /**
     * Looks up all child views once per holder, so binding only assigns values. The read-only
     * properties expose the private fields.
     */
    class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.contact_name)
        private val serverView: TextView = itemView.findViewById(R.id.tvServer)
        private val avatarView: ImageView = itemView.findViewById(R.id.contact_pic)
        private val ownerIndicator: ImageView = itemView.findViewById(R.id.ownerIndicator)
        private val rootLayout = itemView.findViewById<RelativeLayout>(R.id.rlRoot)
        private val stateView: TextView = itemView.findViewById(R.id.tvState)
        private val numberView: TextView = itemView.findViewById(R.id.textNumber)
        val presenceView: PresenceView = itemView.findViewById<PresenceView>(R.id.user_presence)

        val avatar : ImageView
            get() = avatarView

        val root : RelativeLayout
            get() = rootLayout

        val name: TextView
            get() = nameView

        val number: TextView
            get() = numberView

        val server: TextView
            get() = serverView

        val ownerIndicator2: ImageView
            get() = ownerIndicator
    }

    /**
     * Logs the whole map, then swaps it in and rebinds every row so badges match the new states.
     */
    fun setPresences (mPresences : HashMap<String, JSONObject>) {
        Logger2.log("presences: " + mPresences)
        presences = mPresences
        notifyDataSetChanged()
    }
}
