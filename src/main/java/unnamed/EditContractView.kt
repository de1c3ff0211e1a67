package unnamed

import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract

/**
 * The detail page of the meeting edit screen as its presenter drives it.
 */
interface EditContractView {
    fun setPresenter(presenter: EditContractPresenter)

    fun setVirtualMeeting(vm: VirtualMeeting)

    fun setCallTo(callTo: VirtualMeetingCallTo)

    /** Writes the values of the page into the meeting. */
    fun applyToMeeting(vm: VirtualMeeting)

    fun setMode(mode: EditContract.Mode)

    fun setAllowModify(allow: Boolean)

    fun showError(type: ContentType?, message: String)

    fun clearErrors()
}
