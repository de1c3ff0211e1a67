package unnamed

/**
 * Body of the phonebook create request: the contact as the server stored it.
 */
data class CreateContactResponse(
    val contact: PhonebookContact = PhonebookContact()
)
