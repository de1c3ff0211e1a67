/*
 * Shows the dialog layout for editing a group name, prefilled from the "group_name" extra, with an
 * emoji panel whose taps and backspace edit the same field. Confirming compares the current text
 * with the starting name. An unchanged name only shows a snackbar. Otherwise the view model's
 * updateGroupName is launched in lifecycleScope, and its result picks either a success snackbar
 * and finish or a failure snackbar. Cancel simply finishes.
 */
package com.welsanor.messaging.v2.edit.group.name

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.welsanor.messaging.R
import com.google.android.material.snackbar.Snackbar
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import kotlinx.coroutines.launch
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.KeyboardHelper
import unnamed.OperationResult
import unnamed.ViewModelFactoryHelper

class EditGroupNameDialogActivity : AppCompatActivity(),
    EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener {

    private lateinit var etGroupName: EditText
    private lateinit var emojiconsController: KeyboardHelper
    private lateinit var flEmojicon: LinearLayout
    private lateinit var emojiconsButton: ImageView
    private lateinit var cancelButton: Button
    private lateinit var sureButton: Button

    /**
     * Read once on first use; a missing extra becomes "", so an empty field then counts as
     * unchanged.
     */
    private val mGroupName: String by lazy {
        intent.getStringExtra("group_name") ?: ""
    }

    /**
     * The factory gets this activity's intent extras, so the view model sees the same launch data.
     */
    private val mViewModel by viewModels<EditGroupNameDialogViewModel> {
        ViewModelFactoryHelper.create(application, intent.extras)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_group_name)
        initViews()
    }

    private fun initViews() {
        etGroupName = findViewById<EditText>(R.id.et_group_name)
        // This prefill is the baseline that updateGroupName compares against.
        etGroupName.setText(mGroupName)
        flEmojicon = findViewById<LinearLayout>(R.id.flEmojicon)
        emojiconsButton = findViewById<ImageView>(R.id.emoticonShow)
        cancelButton = findViewById<Button>(R.id.dialog_btn_cancel)
        cancelButton.setOnClickListener { finish() }
        sureButton = findViewById<Button>(R.id.dialog_btn_sure)
        sureButton.setOnClickListener { updateGroupName() }
        emojiconsController = KeyboardHelper(
            this, etGroupName, flEmojicon,  null, emojiconsButton
        )
        emojiconsController.showKeyboard()
    }

    /**
     * Emoji input goes into etGroupName, so the confirm step reads it with the rest of the text.
     */
    override fun onEmojiconClicked(emojicon: Emojicon?) {
        EmojiconsFragment.input(etGroupName, emojicon)
    }

    override fun onEmojiconBackspaceClicked(v: View?) {
        EmojiconsFragment.backspace(etGroupName)
    }

    private fun updateGroupName() {
        val groupName = etGroupName.text.toString()
        // Exact string comparison with no trimming: "Team " against "Team" counts as a change and
        // triggers an update.
        if (mGroupName == groupName) {
            Snackbar.make(etGroupName, getResString(R.string.name_is_same), Snackbar.LENGTH_SHORT)
                .show()
        } else {
            lifecycleScope.launch {
                mViewModel.updateGroupName(groupName) { result ->
                    if (result is OperationResult.SuccessState) {
                        Snackbar.make(
                            etGroupName, result.data, Snackbar.LENGTH_SHORT
                        ).show()
                        finish()
                    } else {
                        Snackbar.make(
                            etGroupName, getResString(R.string.name_update_failed), Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    private fun getResString(resId: Int): String {
        return getString(resId)
    }

}
