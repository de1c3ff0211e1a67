package unnamed

import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.ui.edit.EditContract

/**
 * The attendees page of the meeting edit screen as its presenter drives it.
 */
interface AttendeesView {
    fun setPresenter(presenter: AttendeesPresenter)

    fun showAttendees(attendees: List<Attendee>)

    fun setMode(mode: EditContract.Mode)

    /** Whether attendees can be added now. */
    fun setAllowEdit(allowEdit: Boolean)
}
