package unnamed

/**
 * Body of the phonebook update, delete and favorite-list requests: whether the server carried the
 * change out.
 */
data class StatusResponse(
    val success: Boolean = false
)
