package unnamed

import android.app.Activity
import android.content.Context
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray

/**
 * The quick replies above the chat input, one chip each, then an edit chip. The replies are the
 * user's saved reply shortcuts (a JSON array of texts in the "com.welsanor.messaging.shortcuts"
 * preferences, key "shortcuts"); [reset] shows the current list again.
 */
class ReplyChipsView(
    private val activity: Activity,
    private val chipGroup: ChipGroup,
    private val listener: ReplyChipListener
) {

    init {
        reset()
    }

    fun reset() {
        chipGroup.removeAllViews()
        for (reply in savedReplies(activity)) {
            val chip = Chip(activity)
            chip.text = reply
            chip.setOnClickListener { listener.onReplySelected(reply) }
            chipGroup.addView(chip)
        }
        val edit = Chip(activity)
        edit.text = "\u270E"
        edit.setOnClickListener { listener.onEditReplies() }
        chipGroup.addView(edit)
        chipGroup.clearCheck()
    }

    private fun savedReplies(context: Context): List<String> {
        val json = context.getSharedPreferences("com.welsanor.messaging.shortcuts", Context.MODE_PRIVATE)
            .getString("shortcuts", null) ?: return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { array.getString(it) }
        } catch (e: Exception) {
            Logger2.error(e)
            emptyList()
        }
    }
}
