package unnamed

/** The corporate phonebook picker of the main screen, with the default menu colour (0). */
class CorporatePickerFragment : BaseContactPickerFragment() {
    override fun getMenuColor(): Int = 0
}
