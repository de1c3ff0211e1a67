package unnamed

/**
 * One number of a contact offered by the number switch: its type ("IM", "SMS", "Mobile", "Phone",
 * "Other") and the number.
 */
data class NumberItem(val type: String, val number: String)
