package unnamed

import android.app.AlertDialog
import com.welsanor.call.maker.CallMaker
import com.welsanor.history.v2.fragment.FrsipHistoryFragment
import com.welsanor.history.v2.model.CallLog
import org.linphone.FragmentsAvailable
import org.linphone.RootMainActivity
import welsanor.com.root.R

/**
 * The call history tab of the main screen. The colours are left to the defaults (0). A tap opens
 * the call's details; a long press offers to call back or to delete the row.
 */
class HistoryFragment : FrsipHistoryFragment() {

    override fun getBackgroundColor(): Int = R.color.light_gray

    override fun getIconColor(): Int = 0

    override fun getPrimaryColor(): Int = 0

    override fun getSecondaryColor(): Int = 0

    override fun getDividerColor(): Int = 0

    override fun getSelectedColor(): Int = 0

    override fun getTimeColor(): Int = 0

    override fun getDurationColor(): Int = 0

    override fun openHistoryItem(item: CallLog) {
        selectedItem = item
        (activity as? RootMainActivity)?.showFragment(FragmentsAvailable.HISTORY_DETAIL, null)
    }

    override fun showHistoryItemMenu(item: CallLog) {
        val title = if (item.name.isEmpty()) item.number else item.name
        AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setItems(arrayOf(getString(R.string.call), getString(R.string.delete))) { dialog, which ->
                dialog.dismiss()
                if (which == 0) {
                    CallMaker.makeCallWithName(requireActivity(), item.number, item.name)
                } else {
                    historyViewModel.deleteCallLogById(item.id)
                }
            }
            .show()
    }
}
