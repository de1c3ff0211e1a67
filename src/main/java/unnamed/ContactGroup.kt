package unnamed

/**
 * One corporate contact group (department), stored in the `contact_group` table of the contacts
 * database. Groups form a tree through [parentId]; a top-level group has parent id -1. [code] holds
 * the description the server sends with the group.
 */
data class ContactGroup(
    val id: Int = -1,
    val name: String? = null,
    val code: String? = null,
    val parentId: Int = -1
)
