package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of the virtual-meeting create and update requests: whether the server saved the meeting,
 * and the meeting's id on the server.
 */
@Serializable
data class VirtualMeetingSaveResponse(
    @Serializable(with = BooleanAsStringSerializer::class)
    val success: Boolean = false,
    @SerialName("id")
    val meetingId: String? = null
)
