package unnamed

import android.text.InputType
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * One text input of a dialog with its layout: the error shown in the layout, the message for an
 * empty required value and whether the characters are shown.
 */
class PasswordField(
    val editText: AppCompatEditText,
    val layout: TextInputLayout,
    private val emptyMessage: String,
    private val required: Boolean
) {
    /** Told whether the text differs from the value it started with (see [watchChanges]). */
    interface ChangeListener {
        fun setChangesPending(pending: Boolean)
    }

    /** An optional field with no empty message. */
    constructor(editText: AppCompatEditText, layout: TextInputLayout) : this(editText, layout, "", false)

    val text: String
        get() = editText.text?.toString() ?: ""

    fun setText(text: String?) {
        editText.setText(text)
    }

    fun addTextChangedListener(watcher: TextWatcher) {
        editText.addTextChangedListener(watcher)
    }

    fun setError(error: String?) {
        layout.error = error
    }

    /**
     * A required field must not be empty; the empty message is shown in the layout otherwise and
     * any previous error is cleared when it is valid.
     */
    fun validate(): Boolean {
        if (required && text.trim().isEmpty()) {
            setError(emptyMessage)
            return false
        }
        setError(null)
        return true
    }

    /** The layout shows an error (set by [validate] or [setError]). */
    fun hasError(): Boolean = layout.error != null

    fun setEnabled(enabled: Boolean) {
        editText.isEnabled = enabled
        layout.isEnabled = enabled
    }

    /**
     * After each edit, tells the listener whether the text now differs from [original]; a required
     * field is validated on each edit too.
     */
    fun watchChanges(original: String?, listener: ChangeListener) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: android.text.Editable?) {
                validate()
                listener.setChangesPending(text != (original ?: ""))
            }
        })
    }

    fun showPassword(show: Boolean) {
        editText.inputType = if (show) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        editText.setSelection(editText.text?.length ?: 0)
    }
}
