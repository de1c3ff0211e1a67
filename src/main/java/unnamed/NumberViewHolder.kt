package unnamed

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R

/**
 * A row of the number switch list (layout list_view_number_adapter).
 */
class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val layout: LinearLayout = itemView.findViewById(R.id.llNumber)
    val textView: TextView = itemView.findViewById(R.id.tvNumber)
}
