/*
 * Shows one stored announcement in a detail screen and acknowledges it. onActivityCreated first
 * finds the four text views. It then reads "position" and "isMissedCall" from the arguments and
 * loads the history list kept under the username followed by that flag. It binds the entry at that
 * position and hides the sender row when the sender is empty. Finally, handleAcknowledgement
 * clears the entry's pending flag in the stored list and, when acknowledgement is needed, lowers
 * the user counter and sends the acknowledgement through AnnouncementApi. onResume hands the
 * fragment's toolbar to the host activity, and onPause takes it back.
 */
package unnamed

import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.welsanor.frsiplibrary.network.AnnouncementApi
import com.welsanor.frsiplibrary.profile.Profile
import welsanor.com.root.R
import org.json.JSONObject
import org.linphone.RootApplication
import org.linphone.RootMainActivity

class AnnouncementHistoryDetailFragment : Fragment() {
    /**
     * The four views stay null until onActivityCreated finds them, and bindHistory skips any view
     * that is still null.
     */
    private var historyTimeView: TextView? = null
    private var alertCodeView: TextView? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null

    override fun onResume() {
        // The toolbar comes from this fragment's own layout, so the action bar shows an empty
        // title and an up arrow only while this screen is resumed.
        val mToolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        (activity as RootMainActivity).setToolbar(mToolbar)
        val actionBar = (activity as RootMainActivity).actionBarCompat
        if (actionBar != null) {
            actionBar.title = ""
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        super.onResume()
    }

    override fun onPause() {
        (activity as RootMainActivity).setToolbar(null)
        super.onPause()
    }

    fun bindHistory(alarmHistory: AnnouncementHistory) {
        historyTimeView?.text = alarmHistory.time
        titleView?.text = alarmHistory.title
        contentView?.text = alarmHistory.content
        // With an empty code and an empty message this gives " ", which trims to empty and selects
        // the sender fallback below.
        var message: CharSequence? = alarmHistory.alertCode + " " + alarmHistory.alertMessage
        if (alertCodeView != null) {
            if (message!!.trim().toString().isEmpty()) {
                val application = requireActivity().application as RootApplication
                // The application maps the sender number to a display name. If no name is found,
                // the raw sender value is shown instead.
                message = application.getDisplayNameByNumber(alarmHistory.sender)
                if (message.isNullOrEmpty()) {
                    message = alarmHistory.sender
                }
            }
            alertCodeView!!.text = message
        }
    }

    fun handleAcknowledgement(announcement: AnnouncementHistory) {
        val mCurrentUser = Profile.getUsername(activity)
        // The history key is the username followed by the isMissedCall argument, e.g. "user" gives "userfalse".
        val historyKey = mCurrentUser + arguments?.getBoolean("isMissedCall")
        // The list is changed in place and saved back under the same key, so later readers of the
        // store see the cleared flag.
        val mAllOtherMissedCalls = AnnouncementHistoryStore.getInstance().getList(historyKey) as ArrayList<AnnouncementHistory>
        // Every stored entry whose id matches is cleared, not only the first, and the parking view
        // is refreshed only after the save.
        if (announcement.isPending) {
            for (missedCall in mAllOtherMissedCalls) {
                if (missedCall.id == announcement.id) {
                    missedCall.isPending = false
                }
            }
            AnnouncementHistoryStore.getInstance().saveList(historyKey, mAllOtherMissedCalls)
            (requireActivity() as RootMainActivity).refreshParking()
        }
        if (announcement.needsAcknowledge()) {
            // The counter is lowered before the request is sent and is not restored if the request
            // fails.
            Profile.setUserCounter(requireContext(), Profile.getUserCounter(requireContext()) - 1)
            sendAcknowledgement(announcement.id)
        }
    }

    fun sendAcknowledgement(announcementId: String) {
        // The device's Android ID is sent to the server together with the username and the
        // announcement id.
        val androidId = Settings.System.getString(requireActivity().contentResolver, Settings.Secure.ANDROID_ID)
        AnnouncementApi.acknowledgeAnnouncement(requireContext(), Profile.getUsername(requireContext()), announcementId, androidId, AcknowledgeCallback())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        historyTimeView = view?.findViewById(R.id.tvllAnnoucementHistoryAlertCodeHistoryTime)
        alertCodeView = view?.findViewById(R.id.tvAnnoucementHistoryAlertCode)
        titleView = view?.findViewById(R.id.tvAnnoucementHistoryTitle)
        contentView = view?.findViewById(R.id.tvAnnoucementHistoryContent)
        // With no arguments, the position falls back to 0 at the lookup below, and the flag
        // concatenates as "null", so the key becomes the username followed by "null".
        val position = arguments?.getInt("position")
        val isMissedCall = arguments?.getBoolean("isMissedCall")
        val mCurrentUser = Profile.getUsername(activity)
        val historyList = AnnouncementHistoryStore.getInstance().getList(mCurrentUser + isMissedCall)

        val announcement = historyList[position ?: 0] as AnnouncementHistory
        bindHistory(announcement)
        if (announcement.sender.isEmpty()) {
            view?.findViewById<View>(R.id.llAnnoucementHistorySender)?.visibility = View.GONE
        }

        // Runs each time the activity is created for this fragment, so an entry that still needs
        // acknowledgement is sent again on each recreation.
        handleAcknowledgement(announcement)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_annoucement_history_detail, container, false)
    }

    /**
     * Both outcomes are only logged. Nothing is retried and the counter is not changed here.
     */
    class AcknowledgeCallback : AnnouncementApi.AnnouncementCallback {
        override fun onSuccess(response: JSONObject) {
            Logger2.debug("Annoucement acknowledged success")
        }

        override fun onError() {
            Logger2.debug("Annoucement acknowledged failed")
        }
    }


}
