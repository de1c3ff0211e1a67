package unnamed

import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract

/**
 * What the meeting edit screen asks of its detail page.
 */
interface EditDetailPresenter {
    fun attach(control: EditContract.ActivityControl)

    fun setMode(mode: EditContract.Mode)

    fun setAllowModify(allow: Boolean)

    fun setVirtualMeeting(vm: VirtualMeeting)

    fun setCallTo(callTo: VirtualMeetingCallTo)

    /** Clears the errors shown. */
    fun clear()

    /** Writes the page's values into the meeting. */
    fun writeTo(vm: VirtualMeeting)

    fun showError(type: ContentType?, message: String)
}

/**
 * The detail page's presenter, as the screen and the page both see it.
 */
interface DetailPresenterContract : EditDetailPresenter, EditContractPresenter
