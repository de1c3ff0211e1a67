/*
 * Sits between the edit screen and the detail page. Setter calls are forwarded one-to-one to the
 * view, and the page's modification reports go to the ActivityControl given by attach.
 */
package unnamed

import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract

/**
 * Passes the edit screen's meeting, mode and errors to the detail page, and the page's changes
 * back to the screen.
 */
class DetailPresenter(private val view: EditContractView) : DetailPresenterContract {

    /**
     * Stays null until attach is called; an onModified that comes before then is dropped.
     */
    private var control: EditContract.ActivityControl? = null

    init {
        // Registers with the view at construction, so the view can report changes back as soon as
        // the presenter exists.
        view.setPresenter(this)
    }

    override fun attach(control: EditContract.ActivityControl) {
        this.control = control
    }

    override fun setMode(mode: EditContract.Mode) = view.setMode(mode)

    override fun setAllowModify(allow: Boolean) = view.setAllowModify(allow)

    override fun setVirtualMeeting(vm: VirtualMeeting) = view.setVirtualMeeting(vm)

    override fun setCallTo(callTo: VirtualMeetingCallTo) = view.setCallTo(callTo)

    override fun clear() = view.clearErrors()

    override fun writeTo(vm: VirtualMeeting) = view.applyToMeeting(vm)

    override fun showError(type: ContentType?, message: String) = view.showError(type, message)

    override fun onModified(type: ContentType) {
        control?.setContentType(type)
    }
}
