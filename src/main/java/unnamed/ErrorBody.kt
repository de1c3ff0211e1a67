package unnamed

/**
 * A refused HTTP call: its status [code] and the text of its error body as [message].
 */
data class ErrorBody(val code: Int, val message: String)
