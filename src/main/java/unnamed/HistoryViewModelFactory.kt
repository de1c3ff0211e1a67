/*
 * Hands a ViewModelProvider a HistoryViewModel built on the stored application and repository; a
 * request for any other class throws IllegalArgumentException.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welsanor.history.v2.data.source.HistoryRepository
import com.welsanor.history.v2.viewmodel.HistoryViewModel

/** Builds the call history's view model over the given repository. */
class HistoryViewModelFactory(
    private val application: Application,
    private val repository: HistoryRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for a supertype of HistoryViewModel, such as ViewModel itself, also passes
        // this check.
        if (modelClass.isAssignableFrom(HistoryViewModel::class.java)) {
            return HistoryViewModel(application, repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: " + modelClass.name)
    }
}
