/*
 * Shows alarm history entries in a list, one row per entry with a title and a detail line. Rows
 * are recycled: a new row is inflated only when none is handed back, and its two text views are
 * cached in a ViewHolder stored as the row's tag. Missed entries get a highlight colour; all other
 * entries are set back to black on every bind.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import welsanor.com.root.R

class AlarmHistoryAdapter(
        val mContext: Context,
        val layoutResId: Int,
        val mAlarmHistories: ArrayList<AlarmHistory>) :
        ArrayAdapter<AlarmHistory>(mContext, layoutResId, mAlarmHistories) {

    private val inflater: LayoutInflater = mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var holder: ViewHolder?
        val alarmHistory = mAlarmHistories[position]
        val row: View

        // With no recycled row, inflate one and attach its holder, so later binds of that row can
        // skip the view lookups.
        if (convertView == null) {
            row = inflater.inflate(layoutResId, null)
            holder = ViewHolder(row)
            row.tag = holder
        } else {
            row = convertView
            holder = row.tag as ViewHolder
        }

        holder.titleView.text = alarmHistory.title
        holder.detailView.text = alarmHistory.detail

        // Both branches set the colour because a recycled row keeps whatever colour its previous
        // entry left on it.
        if (alarmHistory.missed) {
            // highlight color for missed entries
            holder.titleView.setTextColor(mContext.resources.getColor(2131100559))
            holder.detailView.setTextColor(mContext.resources.getColor(2131100559))
        } else {
            holder.titleView.setTextColor(mContext.resources.getColor(android.R.color.black))
            holder.detailView.setTextColor(mContext.resources.getColor(android.R.color.black))
        }

        return row
    }

    /**
     * Looks up the title and detail views once per inflated row.
     */
    private class ViewHolder internal constructor(row: View) {
        val titleView: TextView
        val detailView: TextView

        init {
            titleView = row.findViewById(R.id.alh_title) as TextView
            detailView = row.findViewById(R.id.alh_detail) as TextView
        }
    }
}
