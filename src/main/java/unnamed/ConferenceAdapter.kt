/*
 * Binds a list of Conference entries, any of which may be null, to Android's built-in two-line
 * list row, one row per entry. The first line joins number and name. The second shows the
 * participant count, an optional limit and a lock mark. Each bind sets a new click handler that
 * captures that row's conference number.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One row per conference: number and title, then participant count, user limit and lock state.
 * A tap hands the conference number to the click listener.
 */
class ConferenceAdapter(
    private val context: Context,
    private val conferences: List<Conference?>,
    private val clickListener: ClickListener
) : RecyclerView.Adapter<ConferenceAdapter.ConferenceViewHolder>() {

    interface ClickListener {
        fun onConferenceClick(number: String)
    }

    class ConferenceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(android.R.id.text1)
        val details: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConferenceViewHolder {
        val view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
        return ConferenceViewHolder(view)
    }

    override fun getItemCount(): Int = conferences.size

    override fun onBindViewHolder(holder: ConferenceViewHolder, position: Int) {
        val conference = conferences[position] ?: return
        // An empty name shows the number alone, e.g. "100". Otherwise both are joined, e.g. "100 -
        // Sales".
        holder.title.text = if (conference.name.isEmpty()) conference.conferenceNumber
                            else "${conference.conferenceNumber} - ${conference.name}"
        // A limit of zero or less is not shown. Count 3 with limit 10 gives "3/10", and with limit
        // 0 just "3". A locked room then appends " · locked".
        val limit = if (conference.limit > 0) "/${conference.limit}" else ""
        holder.details.text = "${conference.participantCount}$limit" + if (conference.isLocked) " · locked" else ""
        // The listener is set again on every bind, so a recycled row reports the conference it now
        // shows.
        holder.itemView.setOnClickListener { clickListener.onConferenceClick(conference.conferenceNumber) }
    }
}
