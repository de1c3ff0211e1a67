package unnamed

import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract

/**
 * Keeps the attendee list of the meeting being edited; each change is shown on the page and
 * marks the meeting modified.
 */
class AttendeesPresenter(private val view: AttendeesView) : AttendeesPresenterContract {

    private var control: EditContract.ActivityControl? = null
    private var attendees = ArrayList<Attendee>()

    init {
        view.setPresenter(this)
    }

    override fun attach(control: EditContract.ActivityControl) {
        this.control = control
    }

    override fun setMode(mode: EditContract.Mode) {
        view.setMode(mode)
    }

    override fun setAllowModify(allow: Boolean) {
        view.setAllowEdit(allow)
    }

    override fun setAttendees(attendees: List<Attendee>) {
        this.attendees = ArrayList(attendees)
        view.showAttendees(this.attendees)
    }

    override fun writeTo(vm: VirtualMeeting) {
        vm.attendees = ArrayList(attendees)
    }

    override fun addAttendee(attendee: Attendee) {
        attendees.add(attendee)
        changed()
    }

    override fun updateAttendee(position: Int, attendee: Attendee) {
        if (position in attendees.indices) attendees[position] = attendee else attendees.add(attendee)
        changed()
    }

    /**
     * The attendee at the position is removed; an unknown position removes the equal attendee.
     */
    override fun removeAttendee(position: Int, attendee: Attendee) {
        if (position in attendees.indices) attendees.removeAt(position) else attendees.remove(attendee)
        changed()
    }

    private fun changed() {
        view.showAttendees(attendees)
        control?.setContentType(ContentType.ATTENDEES)
    }
}
