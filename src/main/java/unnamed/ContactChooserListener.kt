package unnamed

/**
 * Receives the contact picked from a contact list in chooser mode: its IM user, the name to show,
 * the number to call ("tall") and its email. A native address-book contact has no IM user or
 * email, so those are left empty.
 */
interface ContactChooserListener {
    fun onContactChosen(
        imUser: String = "",
        displayName: String = "",
        tall: String = "",
        email: String = ""
    )
}
