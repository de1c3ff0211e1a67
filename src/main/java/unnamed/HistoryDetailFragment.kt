/*
 * Shows one call log entry on its own screen and lets the user call the number back. The entry is
 * read from FrsipHistoryFragment's static selectedItem when the view is created, so it must be set
 * before this fragment is shown.
 */
package unnamed

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welsanor.call.maker.CallMaker
import com.welsanor.history.v2.fragment.FrsipHistoryFragment
import welsanor.com.root.R

/**
 * Details of the call chosen in the call history (FrsipHistoryFragment.selectedItem): the other
 * party, the direction, when and how long, and a button to call back.
 */
class HistoryDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_history_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once per view creation; a later change to selectedItem shows only after the view is
        // recreated.
        val item = FrsipHistoryFragment.selectedItem
        // An empty name shows the number instead, as in the history list.
        view.findViewById<TextView>(R.id.historyDetailName).text = if (item.name.isEmpty()) item.number else item.name
        view.findViewById<TextView>(R.id.historyDetailNumber).text = item.number
        view.findViewById<TextView>(R.id.historyDetailType).text = item.type
        view.findViewById<TextView>(R.id.historyDetailTime).text = AppUtils.formatDateTime(item.time)
        // duration is in seconds, so 3661 is shown as 1:01:01.
        view.findViewById<TextView>(R.id.historyDetailDuration).text = DateUtils.formatElapsedTime(item.duration.toLong())
        view.findViewById<Button>(R.id.historyDetailCall).setOnClickListener {
            // Calls item.number and passes item.name along as the name to show, even when that
            // name is empty.
            CallMaker.makeCallWithName(requireActivity(), item.number, item.name)
        }
    }
}
