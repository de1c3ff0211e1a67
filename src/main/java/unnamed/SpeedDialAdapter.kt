package unnamed

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.call.R
import com.welsanor.call.parking.SpeedDialViewModel
import com.welsanor.frsiplibrary.custom.views.PresenceView
import org.json.JSONObject

/**
 * Rows of the speed dial screen: the user's own speed dials first, then the global ones (the
 * order SpeedDialActivity merges them in). A long press selects one of the user's own entries for
 * deletion; while a selection is open a tap toggles it. Global entries cannot be selected. The
 * call buttons hand the entry to the view model, whose triggers the activity observes.
 */
class SpeedDialAdapter(
    private val application: Application,
    private val viewModel: SpeedDialViewModel,
    private var items: List<SpeedDial>
) : RecyclerView.Adapter<SpeedDialAdapter.SpeedDialViewHolder>() {

    /** Presence by contact id, as PresenceHelper publishes it. */
    private var presenceMap: HashMap<String, JSONObject> = HashMap()

    fun updateItems(newItems: List<SpeedDial>) {
        items = newItems
        notifyDataSetChanged()
    }

    /** A null map keeps the presence shown so far. */
    fun updatePresence(map: HashMap<String, JSONObject>?) {
        if (map != null) {
            presenceMap = map
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedDialViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.speed_dial_list_item, parent, false)
        return SpeedDialViewHolder(view)
    }

    override fun onBindViewHolder(holder: SpeedDialViewHolder, position: Int) {
        val item = items[position]
        holder.nameText.text = item.displayName(application)
        holder.numberText.text = viewModel.getSpeedDialDisplayLabel(item)
        val selecting = viewModel.hasSelection.value == true
        holder.selectedCheckBox.visibility = if (selecting && !item.isGlobal) View.VISIBLE else View.GONE
        holder.selectedCheckBox.isChecked = item.isSelected
        val presence = presenceMap[item.contactId]
        if (presence != null) {
            holder.presenceView.visibility = View.VISIBLE
            holder.presenceView.setStatusIconOnly(presence.optInt("state", 1))
        } else {
            holder.presenceView.visibility = View.GONE
        }
    }

    /** The user's own entries come first, so a row position is also its index in that list. */
    private fun toggleSelection(position: Int) {
        if (position == RecyclerView.NO_POSITION || items[position].isGlobal) return
        viewModel.selectSpeedDial(position)
        notifyItemChanged(position)
    }

    inner class SpeedDialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectedCheckBox: CheckBox = itemView.findViewById(R.id.cb_selected)
        val presenceView: PresenceView = itemView.findViewById(R.id.userPresence)
        val nameText: TextView = itemView.findViewById(R.id.contact_name)
        val numberText: TextView = itemView.findViewById(R.id.tv_contact_id)
        val audioCallButton: ImageButton = itemView.findViewById(R.id.audio_call)
        val videoCallButton: ImageButton = itemView.findViewById(R.id.video_call)

        init {
            itemView.setOnLongClickListener {
                toggleSelection(adapterPosition)
                true
            }
            itemView.setOnClickListener {
                if (viewModel.hasSelection.value == true) toggleSelection(adapterPosition)
            }
            selectedCheckBox.setOnClickListener { toggleSelection(adapterPosition) }
            audioCallButton.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) viewModel.onAudioCallSpeedDial(items[adapterPosition])
            }
            videoCallButton.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) viewModel.onVideoCallSpeedDial(items[adapterPosition])
            }
        }
    }
}
