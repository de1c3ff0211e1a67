package unnamed

/**
 * A contact group as the server sends it in the contacts-and-groups answer, with its child groups
 * nested inside. Every field has a default so Gson can build it through the no-argument
 * constructor and a group without children gets an empty list.
 */
data class ContactGroupResponse(
    val id: Int = -1,
    val name: String = "",
    val description: String = "",
    val children: List<ContactGroupResponse> = emptyList()
)
