package unnamed

/**
 * Hears which number the user picked in the number switch: its type and the number.
 */
interface NumberSwitchListener {
    fun onNumberSelected(title: String, number: String)
}
