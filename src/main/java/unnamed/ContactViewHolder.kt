package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R

/**
 * A contact row of the messaging contact lists (layout listview_contacts_adapter): avatar, name,
 * number, number-switch button and selection mark, or the "add as new recipient" line instead.
 */
class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val contactRow: View = itemView.findViewById(R.id.contactRow)
    val avatarView: ImageView = itemView.findViewById(R.id.avatarView)
    val nameView: TextView = itemView.findViewById(R.id.nameView)
    val numberView: TextView = itemView.findViewById(R.id.numberView)
    val infoButton: ImageView = itemView.findViewById(R.id.infoButton)
    val selectedIcon: ImageView = itemView.findViewById(R.id.selectedIcon)
    val addNewView: TextView = itemView.findViewById(R.id.addNewView)
}
