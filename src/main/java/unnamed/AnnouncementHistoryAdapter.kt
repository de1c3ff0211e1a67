/*
 * Fills each announcement history row from its item, reusing recycled rows. A pending
 * announcement's title is bold and every other title is normal.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import welsanor.com.root.R

/**
 * Rows of the announcement history: title, content and time; titles of announcements still
 * pending acknowledgement are bold.
 */
class AnnouncementHistoryAdapter(
    context: Context,
    private val resource: Int,
    items: List<AnnouncementHistory>
) : ArrayAdapter<AnnouncementHistory>(context, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as is; a new one is inflated from the layout given to the
        // constructor.
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        // With no item at this position, the row is returned with whatever it already shows.
        val item = getItem(position) ?: return view
        val titleView = view.findViewById<TextView>(R.id.tvAnnoucementHistoryTitle)
        titleView.text = item.title
        // The typeface is set in both cases because a recycled row may still be bold from a
        // pending item shown earlier.
        titleView.setTypeface(null, if (item.isPending) Typeface.BOLD else Typeface.NORMAL)
        view.findViewById<TextView>(R.id.tvAnnoucementHistoryContent).text = item.content
        view.findViewById<TextView>(R.id.tvAnnoucementHistoryTime).text = item.time
        return view
    }
}
