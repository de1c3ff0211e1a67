/*
 * Holds the Application and returns it cast to a caller-chosen subtype.
 */
package unnamed

import android.app.Application

open class ApplicationViewModel(val application: Application) : CloseableStore() {
    open fun <T : Application> requireApplication(): T {
        return application as T
    }
}
