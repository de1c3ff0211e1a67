package unnamed

import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import kotlinx.serialization.Serializable

/**
 * Body of get/virtualmeeting/virtualmeeting/view/list; a missing meetings field stays null.
 */
@Serializable
data class VirtualMeetingListResponse(
    val meetings: List<VirtualMeeting>? = null
)
