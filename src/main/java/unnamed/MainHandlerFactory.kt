/*
 * Creates Android Handlers, preferring asynchronous ones that are not held by sync barriers, and
 * builds one main-thread HandlerContext when the object initializes. createHandler uses
 * Handler.createAsync on API 28 and later, the hidden three-argument constructor on earlier
 * versions, and a plain Handler otherwise. Any exception while building mainDispatcher leaves it
 * null.
 */
package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerContext

object MainHandlerFactory {

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmField
    val mainDispatcher: MainDispatcher? = kotlin.runCatching {
        val mainLooper = Looper.getMainLooper()

        HandlerContext(
            handler = createHandler(
                looper = mainLooper,
                async = true
            )
        )
    }.getOrNull()

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler = if (async) {
        if (Build.VERSION.SDK_INT >= 28) {
            Handler::class
                .java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        } else {
            // If the hidden constructor is absent, the fallback Handler is synchronous even though
            // async was requested.
            try {
                Handler::class
                    .java
                    .getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.java
                    )

                    .newInstance(looper, null, true)
            }
            catch (_: NoSuchMethodException) {
                Handler(looper)
            }
        }
    } else {
        Handler(looper)
    }
}
