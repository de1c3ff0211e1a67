/*
 * Title-cases one character, and handles characters whose uppercase form is several characters
 * long: 'ß' becomes "Ss".
 */
package unnamed

import java.util.Locale

fun Char.capitalize(): String {
    val uppercaseChar: String = this.toString().uppercase(Locale.ROOT)
    return if (uppercaseChar.length > 1) {
        if (this == 'ŉ') uppercaseChar
        else uppercaseChar[0] + uppercaseChar.substring(1).lowercase(Locale.ROOT)
    } else {
        Character.toTitleCase(this).toString()
    }
}
