package unnamed

/**
 * A contact found on another (cross-site) server: its user id there, that server's domain and its
 * display name.
 */
data class ContactDetails(val duid: String, val domain: String, val name: String)
