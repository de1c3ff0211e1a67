/*
 * Builds ViewModels from an injected map of classes to providers. It tries an exact class match
 * first, then falls back to the first registered class, in map iteration order, that is assignable
 * to the requested type. An unknown class throws IllegalArgumentException, and any exception from
 * the provider is rethrown wrapped in a RuntimeException.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import javax.inject.Inject
import javax.inject.Provider

class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        var creator: Provider<ViewModel>? = creators[modelClass]
        if (creator == null) {
            for ((key, value) in creators) {
                if (modelClass.isAssignableFrom(key)) {
                    creator = value
                    break
                }
            }
        }

        requireNotNull(creator) { "Unknown model class: $modelClass" }

        try {
            // The cast is unchecked. An exact match returns the requested type, and the fallback
            // picks a subtype of it.
            @Suppress("UNCHECKED_CAST") return creator.get() as T
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }
}
