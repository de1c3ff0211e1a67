package unnamed

import android.content.Context
import com.welsanor.meetMe.data.ConferenceParticipant
import welsanor.com.root.R

/**
 * The participant list of this app's conference details screen, in the app's primary colour.
 */
class ConferenceActionsFragment : ParticipantsListFragment() {
    override fun getThemeColorRes(): Int = R.color.colorPrimary

    override fun createAdapter(context: Context, participants: ArrayList<ConferenceParticipant>,
                               clickListener: ParticipantActionListener): ParticipantsAdapter =
        ParticipantsAdapter(context, participants, clickListener)
}
