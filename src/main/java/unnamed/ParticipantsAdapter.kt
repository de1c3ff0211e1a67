/*
 * Binds ConferenceParticipant entries to two-line rows and forwards row gestures to a
 * ParticipantActionListener, which also decides how each row looks. The adapter keeps no selection
 * state of its own. Each bind asks the listener, so a row's highlight changes only when that row
 * is bound again.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.meetMe.data.ConferenceParticipant

/**
 * One row per participant: caller name, number, role and mute state. A long press starts
 * multi-selection; a tap selects in that mode, else mutes or unmutes the participant.
 */
open class ParticipantsAdapter(
    val context: Context,
    val participants: ArrayList<ConferenceParticipant>,
    val listener: ParticipantActionListener
) : RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder>() {

    class ParticipantViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val details: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        val view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
        return ParticipantViewHolder(view)
    }

    override fun getItemCount(): Int = participants.size

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        val participant = participants[position]
        // An empty caller name falls back to the number, so name "" and number "1001" shows
        // "1001".
        holder.name.text = if (participant.callerIdName.isNotEmpty()) participant.callerIdName else participant.callerIdNumber
        // The mute state takes the place of the join option, so a muted row shows "muted" instead.
        val state = if (participant.isMuted) "muted" else participant.joinOption.name
        holder.details.text = "${participant.callerIdNumber} · ${participant.joinRole.name} · $state"
        holder.itemView.setBackgroundColor(if (listener.isSwipeEnabled(position)) Color.LTGRAY else Color.TRANSPARENT)
        holder.itemView.setOnLongClickListener {
            // The position is read from the holder at click time, not captured at bind time,
            // because rows may shift after binding.
            listener.onItemClick(holder.adapterPosition)
            // Returning true consumes the long press, so the tap listener does not also fire for
            // it.
            true
        }
        holder.itemView.setOnClickListener {
            if (listener.isDragEnabled()) {
                listener.onItemSwiped(holder.adapterPosition)
            } else {
                listener.onItemDismissed(holder.adapterPosition)
            }
        }
    }
}
