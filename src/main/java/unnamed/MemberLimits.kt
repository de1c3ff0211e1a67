package unnamed

import android.content.Context
import com.welsanor.messaging.R

/**
 * Limits on the members of a chat group.
 */
object MemberLimits {

    /**
     * The most contacts a group can be created with, the creator not counted; configured by the
     * max_group_members resource.
     */
    @JvmStatic
    fun getMaxGroupMembers(context: Context): Int = context.resources.getInteger(R.integer.max_group_members)
}
