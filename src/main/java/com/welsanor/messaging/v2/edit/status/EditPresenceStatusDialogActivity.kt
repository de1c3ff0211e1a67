/*
 * Shows a dialog-style screen for editing the text attached to the presence state passed in the
 * "state" intent extra, with an emoji panel next to the keyboard. The field starts with that
 * state's default text. Confirming sends a presence change through PresenceHelper only when the
 * last login server version is at least 5.3, then closes the screen. Cancelling closes it without
 * sending anything, and emoji grid clicks and backspace edit the same field.
 */
package com.welsanor.messaging.v2.edit.status

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.presence.State
import com.welsanor.messaging.R
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import unnamed.AppUtils
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.KeyboardHelper
import unnamed.PresenceState
import unnamed.PresenceStateText

class EditPresenceStatusDialogActivity : AppCompatActivity(), EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    private lateinit var etPresenceStatus: EditText
    private lateinit var flEmojicon: LinearLayout
    private lateinit var emojiconsButton: ImageView
    private lateinit var keyboardHelper: KeyboardHelper
    private lateinit var cancelButton: Button
    private lateinit var sureButton: Button

    /**
     * Read once on first use, and 1 is used when the intent has no "state" extra. Both the
     * prefilled text and the sent PresenceState use this value, so only the text can change here,
     * never the state.
     */
    private val currentState by lazy { intent.getIntExtra("state", 1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_presence_status)
        initViews()
    }

    private fun initViews() {
        etPresenceStatus = findViewById(R.id.et_status)
        etPresenceStatus.setText(PresenceStateText.getStatusText(currentState, this))
        cancelButton = findViewById(R.id.dialog_btn_cancel)
        cancelButton.setOnClickListener(this::onCancelClicked)
        sureButton = findViewById(R.id.dialog_btn_sure)
        sureButton.setOnClickListener(this::onSureClicked)
        flEmojicon = findViewById(R.id.flEmojicon)
        emojiconsButton = findViewById(R.id.emoticonShow)
        // Built only after the field, emoji container and toggle icon have been looked up, because
        // it receives all three; null is passed as its fourth argument.
        keyboardHelper = KeyboardHelper(this, etPresenceStatus, flEmojicon, null, emojiconsButton)
        keyboardHelper.showKeyboard()
    }

    private fun onCancelClicked(view: View) {
        finish()
    }

    private fun onSureClicked(view: View) {
        submitStatus()
    }

    private fun submitStatus() {
        val statusText = etPresenceStatus.text.toString()

        // the status text is only sent to servers at version 5.3 or later
        if (AppUtils.isVersionAtLeast(AppUtils.getLastLoginServerVersion(this), "5.3")) {
            State.AVAILABLE.status
            // if the status equals the default, then clear it
            if (statusText == PresenceStateText.getStatusText(currentState, this)) {
                PresenceHelper.getInstance(this)
                        .sendPresenceChange(PresenceState(currentState, ""))
            } else {
                PresenceHelper.getInstance(this)
                        .sendPresenceChange(PresenceState(currentState, statusText))
            }
        }

        // Reached on every path, so on an older server the dialog closes without sending a
        // presence change.
        finish()
    }

    /**
     * The emoji callbacks write straight into etPresenceStatus, so emoji entered from the panel
     * become part of the text that submitStatus compares and sends.
     */
    override fun onEmojiconClicked(emojicon: Emojicon?) {
        EmojiconsFragment.input(etPresenceStatus, emojicon);
    }

    override fun onEmojiconBackspaceClicked(v: View?) {
        EmojiconsFragment.backspace(etPresenceStatus);
    }
}
