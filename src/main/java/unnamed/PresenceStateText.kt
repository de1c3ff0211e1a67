package unnamed

import android.content.Context
import com.welsanor.frsiplibrary.presence.State

/**
 * The default status texts of the presence states.
 */
object PresenceStateText {

    /**
     * The translated default status of a presence state code: the first State with that code;
     * an unknown code reads as OFF_WORK for 3 and AVAILABLE otherwise, as PresenceView shows it.
     */
    @JvmStatic
    fun getStatusText(state: Int, context: Context): String {
        val presence = State.values().firstOrNull { it.state == state }
            ?: if (state == 3) State.OFF_WORK else State.AVAILABLE
        return context.getString(presence.status)
    }
}
