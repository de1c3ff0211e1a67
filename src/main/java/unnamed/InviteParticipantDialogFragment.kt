package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.welsanor.meetMe.R
import com.welsanor.meetMe.conference.details.participants.invite.InviteGroupActivity
import com.google.android.material.textfield.TextInputLayout

/**
 * Shows an "Invite Participant" dialog.
 *
 * The dialog takes a number or a group to invite and lets the user choose
 * whether the participant joins as admin, is muted when joining, and can
 * listen and talk, only listen or only talk.
 */
abstract class InviteParticipantDialogFragment : AppCompatDialogFragment(), ParticipantInviteView {
    companion object {
        /**
         * Fragment tag name.
         */
        val TAG: String = InviteParticipantDialogFragment::class.java.simpleName
    }


    private var presenter: ParticipantInvitePresenter? = null

    private lateinit var mDialog: AlertDialog
    private lateinit var mLayoutJoinAsAdmin: RelativeLayout
    private lateinit var mSwitchJoinAsAdmin: SwitchCompat
    private lateinit var mLayoutMuteWhenJoin: RelativeLayout
    private lateinit var mSwitchMuteWhenJoin: SwitchCompat
    private lateinit var mLayoutListenAndTalk: RelativeLayout
    private lateinit var mLayoutListen: RelativeLayout
    private lateinit var mLayoutTalk: RelativeLayout
    private lateinit var mInviteGroup: RelativeLayout
    private lateinit var mImageListenAndTalk: ImageView
    private lateinit var mImageListen: ImageView
    private lateinit var mImageTalk: ImageView
    /**
     * This is null until onCreateDialog() has run.
     */
    private var numberInput: PasswordField? = null
    private lateinit var mImageContacts: ImageView
    private lateinit var mLayoutContacts: FrameLayout

    protected abstract val defaultThemeColor: Int

    /**
     * The launcher is registered in a property initializer because registerForActivityResult must
     * be called before the fragment is started.
     */
    private val groupPicker = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) { result -> onGroupPicked(result) }

    private fun getThemeColor(): Int {
        // A zero defaultThemeColor means no colour was given, so the default theme colour resource
        // is used. The result is a resource id, not a colour value.
        return if (defaultThemeColor == 0) R.color.defaultTheme else defaultThemeColor
    }

    /**
     * Invoked with the result of the group picker.
     */
    private fun onGroupPicked(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { data ->
                val name = data.getStringExtra("name")
                val id = data.getStringExtra("id")
                // Any earlier group id is cleared and the name is written before setGroupId, so
                // the number watcher, which clears any non-empty group id, wipes neither the name
                // nor the id just picked.
                if (id != null) presenter?.setGroupId("")
                numberInput?.setText(name)
                // A result without an id leaves the stored group id unchanged.
                if (id != null) presenter?.setGroupId(id)
            }
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            Logger2.log("Group selection cancel")
            // Cancelling clears the group id but leaves the text field as it was. Result codes
            // other than OK and CANCELED are ignored.
            presenter?.setGroupId("")
        }
    }
    /**
     * Invoked when the "Invite" button in dialog is clicked.
     *
     * @param dialogInterface Not used.
     * @param which           Not used.
     */
    private fun ignoreInviteDialogClick(dialogInterface: DialogInterface, which: Int) {
        // See onInviteClick().
    }

    /**
     * Invoked when "Invite Group" is clicked.
     *
     * @param v Not used.
     */
    private fun onInviteGroupClick(v: View) {
        val intent = Intent(requireActivity().baseContext, InviteGroupActivity::class.java)
        groupPicker.launch(intent)
    }

    /**
     * Invoked when "Contact" is clicked.
     */
    private fun onContactsClick(v: View) {
        presenter?.pickContact()
    }

    /**
     * Invoked when the "Cancel" button in dialog is clicked.
     *
     * @param dialogInterface Not used.
     * @param which           Not used.
     */
    private fun ignoreCancelDialogClick(dialogInterface: DialogInterface, which: Int) {
        // Do nothing.
    }

    /**
     * Invoked when the Invite Participant dialog is displayed.
     *
     * @param dialogInterface Associated dialog.
     */
    private fun onDialogShow(dialogInterface: DialogInterface) {
        val color = getThemeColor()
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), color))
        // This replaces the click handling the builder set up, so pressing Invite no longer closes
        // the dialog on its own. Closing is left to onInviteClick().
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { v -> onInviteClick(v) }
        mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), color))
        mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(requireContext(), color))
    }

    /**
     * Invoked when the "Invite" button in dialog is clicked.
     *
     * @param v Not used.
     */
    private fun onInviteClick(v: View) {
        // The dialog stays open when invite() returns false, so the user can correct the input; it
        // is dismissed only on true.
        if (presenter != null && numberInput != null && presenter!!.invite(numberInput!!)) {
            getDialog()?.dismiss()
        }
    }

    /**
     * Invoked when "Join As Admin" is clicked.
     *
     * @param v Not used.
     */
    private fun onJoinAsAdminClick(v: View) {
        presenter?.toggleJoinAsAdmin()
    }

    /**
     * Invoked when "Mute When Join" is clicked.
     *
     * @param v Not used.
     */
    private fun onMuteWhenJoinClick(v: View) {
        presenter?.toggleMuteWhenJoin()
    }

    /**
     * Invoked when "Listen And Talk" is clicked.
     *
     * @param v Not used.
     */
    private fun onListenAndTalkClick(v: View) {
        presenter?.setAudioMode(AudioMode.listenAndTalk())
    }

    /**
     * Invoked when "Listen Only" is clicked.
     *
     * @param v Not used.
     */
    private fun onListenOnlyClick(v: View) {
        presenter?.setAudioMode(AudioMode.listenOnly())
    }

    /**
     * Invoked when "Talk Only" is clicked.
     *
     * @param v Not used.
     */
    private fun onTalkOnlyClick(v: View) {
        presenter?.setAudioMode(AudioMode.talkOnly())
    }

    override fun onNumberChanged(number: String) {
        numberInput?.setText(number)
    }

    override fun onResume() {
        super.onResume()
        presenter?.start()
    }

    /**
     * A mode matching none of the three leaves every check mark as it was.
     */
    override fun onAudioModeChanged(mode: Int) {
        if (mode == AudioMode.listenAndTalk()) {
            mImageListenAndTalk.setVisibility(View.VISIBLE)
            mImageListen.setVisibility(View.GONE)
            mImageTalk.setVisibility(View.GONE)
        } else if (mode == AudioMode.listenOnly()) {
            mImageListenAndTalk.setVisibility(View.GONE)
            mImageListen.setVisibility(View.VISIBLE)
            mImageTalk.setVisibility(View.GONE)
        } else if (mode == AudioMode.talkOnly()) {
            mImageListenAndTalk.setVisibility(View.GONE)
            mImageListen.setVisibility(View.GONE)
            mImageTalk.setVisibility(View.VISIBLE)
        }
    }

    /**
     * The presenter may be null. Every call on it is null-safe, so clicks do nothing until one is
     * set.
     */
    override fun setPresenter(presenter: ParticipantInvitePresenter?) {
        this.presenter = presenter
    }

    override fun setJoinAsAdmin(joinAsAdmin: Boolean) {
        mSwitchJoinAsAdmin.setChecked(joinAsAdmin)
    }

    override fun setMuteWhenJoin(muteWhenJoin: Boolean) {
        mSwitchMuteWhenJoin.setChecked(muteWhenJoin)
    }

    /**
     * Creates the Invite Participant dialog.
     *
     * @param savedInstanceState Previous UI state.
     * @return The dialog to show.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(getActivity())
        // Inflating with a null root is usual for a dialog view, since the AlertDialog supplies
        // the parent.
        val dialogView = inflater.inflate(R.layout.fragment_invite_participant, null)
        // Create dialog.
        mDialog = AppUtils.createAlertDialogBuilder(requireContext())
                .setView(dialogView)
                .setPositiveButton(R.string.meetme_invite) { dialogInterface, which -> ignoreInviteDialogClick(dialogInterface, which) }
                .setNegativeButton(R.string.meetme_cancel) { dialogInterface, which -> ignoreCancelDialogClick(dialogInterface, which) }
                .create()
        // getButton() gives no button until the dialog is shown, so button colours and the Invite
        // listener are set here.
        mDialog.setOnShowListener { dialogInterface -> onDialogShow(dialogInterface) }
        mLayoutJoinAsAdmin = dialogView.findViewById(R.id.rlJoinAsAdmin)
        mSwitchJoinAsAdmin = dialogView.findViewById(R.id.scJoinAsAdmin)
        mLayoutMuteWhenJoin = dialogView.findViewById(R.id.rlMuteWhenJoin)
        mSwitchMuteWhenJoin = dialogView.findViewById(R.id.scMuteWhenJoin)
        mLayoutListenAndTalk = dialogView.findViewById(R.id.rlListenAndTalk)
        mInviteGroup = dialogView.findViewById(R.id.rlGroupInvite)
        mLayoutListen = dialogView.findViewById(R.id.rlListenOnly)
        mLayoutTalk = dialogView.findViewById(R.id.rlTalkOnly)
        mImageListenAndTalk = dialogView.findViewById(R.id.ivListenAndTalk)
        mImageListen = dialogView.findViewById(R.id.ivListenOnly)
        mImageTalk = dialogView.findViewById(R.id.ivTalkOnly)
        mLayoutJoinAsAdmin.setOnClickListener { v -> onJoinAsAdminClick(v) }
        mLayoutMuteWhenJoin.setOnClickListener { v -> onMuteWhenJoinClick(v) }
        mLayoutListenAndTalk.setOnClickListener { v -> onListenAndTalkClick(v) }
        mLayoutListen.setOnClickListener { v -> onListenOnlyClick(v) }
        mLayoutTalk.setOnClickListener { v -> onTalkOnlyClick(v) }
        mInviteGroup.setOnClickListener { v -> onInviteGroupClick(v) }
        mImageListenAndTalk.setColorFilter(ContextCompat.getColor(requireContext(), getThemeColor()))
        mImageListen.setColorFilter(ContextCompat.getColor(requireContext(), getThemeColor()))
        mImageTalk.setColorFilter(ContextCompat.getColor(requireContext(), getThemeColor()))
        mImageContacts = dialogView.findViewById(R.id.ivContacts)
        mLayoutContacts = dialogView.findViewById(R.id.flContacts)
        val numberEditText: AppCompatEditText = dialogView.findViewById(R.id.edtNumber)
        val numberLayout: TextInputLayout = dialogView.findViewById(R.id.tilNumber)
        numberInput = PasswordField(numberEditText, numberLayout, getString(R.string.please_input_number), true)
        // From here on, any edit to the number, including one made in code, goes through the
        // number watcher.
        numberInput?.addTextChangedListener(number)
        mImageContacts.setColorFilter(ContextCompat.getColor(requireContext(), getThemeColor()))
        mLayoutContacts.setOnClickListener { v -> onContactsClick(v) }
        setCancelable(false)
        return mDialog
    }

    private val number: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(editable: Editable?) {
            presenter?.let { presenter ->
                val textValue: CharSequence? = presenter.getGroupId()
                // A null group id counts as no group selected.
                val shouldClearGroupId = textValue?.isNotEmpty() ?: false

                // clear the selected group when the number is edited
                if (shouldClearGroupId) {
                    // The id is cleared before the field is emptied. The change raised by
                    // setText("") then finds no group and stops, rather than recursing.
                    presenter.setGroupId("")
                    numberInput?.setText("")
                }
            }
        }
    }
}
