package unnamed

/**
 * Outcome of an operation that reports back through a callback: a value, or the failure.
 */
sealed class OperationResult<out T> {

    data class SuccessState<out T>(val data: T) : OperationResult<T>()

    data class ErrorState(val exception: Exception) : OperationResult<Nothing>()
}
