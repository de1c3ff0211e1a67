package unnamed

/**
 * The error side of a [com.welsanor.frsiplibrary.network.retro.Result]: a message for calls that
 * never got an answer, or the HTTP error body of a call the server refused.
 */
data class ApiError(val message: String? = null) {

    var body: ErrorBody? = null
        private set

    fun setErrorBody(errorBody: ErrorBody) {
        body = errorBody
    }
}
