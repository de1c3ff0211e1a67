package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.call.R
import com.welsanor.call.parking.ParkingState
import com.welsanor.call.parking.SpeedDialViewModel

/**
 * Rows of the call parking spots on the speed dial screen: the user's own spots first, then the
 * global ones. Each row shows whether a call is parked on the spot (its dialog state from
 * CallParkingManager; a spot with no state or a TERMINATED dialog is free). Calling a spot picks
 * up the call parked there. Selection works as in SpeedDialAdapter, on the user's own spots.
 */
class CallParkingAdapter(
    private val activity: Activity,
    private var items: List<SpeedDial>,
    private val viewModel: SpeedDialViewModel
) : RecyclerView.Adapter<CallParkingAdapter.CallParkingViewHolder>() {

    /** Dialog state by spot number. */
    private var statuses: HashMap<String, ParkingState> = HashMap()

    fun updateItems(newItems: List<SpeedDial>) {
        items = newItems
        notifyDataSetChanged()
    }

    /** A null map keeps the states shown so far. */
    fun updateStatuses(newStatuses: HashMap<String, ParkingState>?) {
        if (newStatuses != null) {
            statuses = newStatuses
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallParkingViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.call_parking_list_item, parent, false)
        return CallParkingViewHolder(view)
    }

    override fun onBindViewHolder(holder: CallParkingViewHolder, position: Int) {
        val item = items[position]
        holder.nameText.text = item.displayName(activity)
        holder.numberText.text = item.number
        val state = statuses[item.number]
        val occupied = state != null && state != ParkingState.TERMINATED
        holder.statusIcon.setImageResource(if (occupied) R.drawable.busy else R.drawable.available)
        val selecting = viewModel.hasSelection.value == true
        holder.selectedCheckBox.visibility = if (selecting && !item.isGlobal) View.VISIBLE else View.GONE
        holder.selectedCheckBox.isChecked = item.isSelected
    }

    private fun toggleSelection(position: Int) {
        if (position == RecyclerView.NO_POSITION || items[position].isGlobal) return
        viewModel.selectParking(position)
        notifyItemChanged(position)
    }

    inner class CallParkingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectedCheckBox: CheckBox = itemView.findViewById(R.id.cb_selected)
        val statusIcon: ImageView = itemView.findViewById(R.id.status)
        val nameText: TextView = itemView.findViewById(R.id.contact_name)
        val numberText: TextView = itemView.findViewById(R.id.tv_contact_id)
        val audioCallButton: ImageButton = itemView.findViewById(R.id.audio_call)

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
        }
    }
}
