package unnamed

/**
 * Body of the v2 phonebook request: the contacts together with the tree of contact groups.
 */
data class ContactsAndGroupsResponse(
    val contacts: List<PhonebookContact> = emptyList(),
    val groups: List<ContactGroupResponse> = emptyList()
)
