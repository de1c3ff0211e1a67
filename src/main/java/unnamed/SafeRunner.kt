package unnamed

import android.app.Activity

/**
 * Runs a screen action only while the screen is alive, logging instead of crashing when it fails.
 */
object SafeRunner {
    @JvmStatic
    fun run(activity: Activity, action: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) return
        try {
            action()
        } catch (e: Exception) {
            Logger2.error(e)
        }
    }
}
