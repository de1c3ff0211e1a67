package unnamed

import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.edit.EditContract

/**
 * What the meeting edit screen asks of its attendees page.
 */
interface EditAttendeesPresenter {
    fun attach(control: EditContract.ActivityControl)

    fun setMode(mode: EditContract.Mode)

    fun setAllowModify(allow: Boolean)

    fun setAttendees(attendees: List<Attendee>)

    /** Writes the attendees into the meeting. */
    fun writeTo(vm: VirtualMeeting)
}

/**
 * The attendees page's presenter, as the screen and the page both see it.
 */
interface AttendeesPresenterContract : EditAttendeesPresenter {
    fun addAttendee(attendee: Attendee)

    fun updateAttendee(position: Int, attendee: Attendee)

    fun removeAttendee(position: Int, attendee: Attendee)
}
