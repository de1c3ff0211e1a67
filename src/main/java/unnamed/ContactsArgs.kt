package unnamed

/**
 * Argument keys of the contacts screen (ContactsFragment).
 */
object ContactsArgs {

    /** String argument: "true" hides the source tabs. */
    fun hideTabsKey(): String = "com.welsanor.contacts.refactor.main.ContactsFragment.HIDE_TABS"
}
