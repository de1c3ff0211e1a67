package unnamed

/**
 * Outcome of an operation that reports back through a callback: a value, or the failure.
 */
sealed class Result2<out T> {

    data class SuccessState<out T>(val data: T) : Result2<T>()

    data class ErrorState(val exception: Exception) : Result2<Nothing>()
}
