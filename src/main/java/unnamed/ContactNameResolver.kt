package unnamed

import android.content.Context
import com.welsanor.contacts.refactor.fetch.FetchContacts
import com.welsanor.messaging.common.Messaging

/**
 * Names a cross-site user, whose name the local user settings do not hold: the contact whose IM
 * user is the user's id at its host, else the id itself.
 */
object ContactNameResolver {

    @JvmStatic
    fun resolveName(context: Context, id: String, host: String): String {
        val contact = FetchContacts.getContactByImUser(Messaging.getInstance().application, "$id@$host")
        val name = if (contact.imUser.isNotEmpty()) contact.getDisplayName(context) else ""
        return if (name.isBlank()) ViewUtils.nameFromId(id) else name
    }
}
