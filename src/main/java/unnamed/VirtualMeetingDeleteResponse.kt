package unnamed

import kotlinx.serialization.Serializable

/**
 * Body of delete/virtualmeeting/virtualmeeting/{ids}: one result per id, in the order the ids
 * were sent.
 */
@Serializable
data class VirtualMeetingDeleteResponse(
    val results: List<@Serializable(with = VirtualMeetingDeleteDatalistResponse.Serializer::class) VirtualMeetingDeleteDatalistResponse> = emptyList()
)
