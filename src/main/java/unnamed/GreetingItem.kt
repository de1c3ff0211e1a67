package unnamed

import com.welsanor.call.voicemail.data.GreetingType

/**
 * One row of the greetings list: a greeting type, and whether the server holds a recording of it
 * (fileName is then the server's "filename").
 */
class GreetingItem(val type: GreetingType) {
    var fileName: String = ""
    var isAvailable: Boolean = false
}
