package unnamed

import androidx.lifecycle.Observer

/**
 * A value sent through LiveData that is to be acted on once (a toast, a navigation, a dialog):
 * [getContentIfNotHandled] hands it out the first time and null afterwards, so a re-attached
 * observer does not act on it again. [peekContent] reads it regardless.
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }

    fun peekContent(): T = content
}

/**
 * Observes [Event]s and calls [onEventUnhandledContent] only for content not handled yet.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(value: Event<T>?) {
        value?.getContentIfNotHandled()?.let { onEventUnhandledContent(it) }
    }
}
