package unnamed

import com.welsanor.virtualmeeting.ui.ContentType

/**
 * What the detail page of the meeting edit screen tells its presenter.
 */
interface EditContractPresenter {
    /** The user changed the value of a cell. */
    fun onModified(type: ContentType)
}
