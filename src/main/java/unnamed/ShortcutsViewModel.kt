package unnamed

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.json.JSONArray

/**
 * The user's saved reply shortcuts (texts offered as quick replies in a chat, see ReplyChipsView),
 * kept as a JSON array under "shortcuts" in the "com.welsanor.messaging.shortcuts" preferences.
 * [shortcutSelected] carries the index the user opened for editing (-1 for a new one);
 * [toastMessage] a notice to show.
 */
class ShortcutsViewModel : ViewModel() {

    val shortcutList = MutableLiveData<List<String>>(emptyList())
    val shortcutSelected = MutableLiveData<Int>()
    val toastMessage = MutableLiveData<String>()

    fun init(context: Context) {
        shortcutList.value = load(context)
    }

    fun selectShortcut(index: Int) {
        shortcutSelected.value = index
    }

    /**
     * Stores the text as a new shortcut (index -1) or in place of the one at index. An empty text
     * is not stored; the result tells whether it was.
     */
    fun saveShortcut(context: Context, text: String, index: Int): Boolean {
        if (text.isEmpty()) {
            return false
        }
        val shortcuts = ArrayList(shortcutList.value ?: load(context))
        if (index in shortcuts.indices) {
            shortcuts[index] = text
        } else {
            shortcuts.add(text)
        }
        save(context, shortcuts)
        return true
    }

    fun deleteShortcut(context: Context, index: Int) {
        val shortcuts = ArrayList(shortcutList.value ?: load(context))
        if (index in shortcuts.indices) {
            shortcuts.removeAt(index)
            save(context, shortcuts)
        }
    }

    fun setErrorMessage(message: String) {
        toastMessage.value = message
    }

    private fun load(context: Context): List<String> {
        val json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        val array = JSONArray(json)
        return (0 until array.length()).map { array.getString(it) }
    }

    private fun save(context: Context, shortcuts: List<String>) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY, JSONArray(shortcuts).toString())
            .apply()
        shortcutList.value = shortcuts
    }

    companion object {
        private const val PREFERENCES = "com.welsanor.messaging.shortcuts"
        private const val KEY = "shortcuts"
    }
}
