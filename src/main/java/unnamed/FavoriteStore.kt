package unnamed

import android.content.Context

/**
 * Keeps which contacts the user marked favorite on this device, by contact id, for setups where
 * the server does not hold the favorite list (see PhonebookContact.saveFavorite and PhonebookContact.isFavorite).
 */
class FavoriteStore {

    fun save(context: Context, contactId: String, isFavorite: Boolean) {
        val editor = preferences(context).edit()
        if (isFavorite) editor.putBoolean(contactId, true) else editor.remove(contactId)
        editor.apply()
    }

    fun isFavorite(context: Context, contactId: String): Boolean =
        preferences(context).getBoolean(contactId, false)

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFERENCES_NAME = "favorite_contacts"

        @JvmField
        val instance = FavoriteStore()
    }
}
