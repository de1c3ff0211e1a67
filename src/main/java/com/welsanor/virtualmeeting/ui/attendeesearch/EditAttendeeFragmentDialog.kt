package com.welsanor.virtualmeeting.ui.attendeesearch

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.Util
import com.welsanor.virtualmeeting.data.contacts.BaseContact
import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.AttendeeRole
import com.welsanor.virtualmeeting.ui.edit.EditContract
import com.welsanor.virtualmeeting.ui.edit.EditContract.Mode
import com.welsanor.virtualmeeting.util.Validator

import unnamed.AppUtils
import unnamed.ContactPicker
import unnamed.AttendeeState
import androidx.appcompat.app.AppCompatDialogFragment
import org.jetbrains.anko.alert
import androidx.core.content.ContextCompat
import unnamed.Logger2

/**
 * This allows user to enter details of the meeting attendee
 *
 * This dialog could be used in different modes. The mode could be initialized using
 * [newInstance] arguments. For details see [BUNDLE_KEY_EDIT_MODE].
 *
 * The attendee itself is read-only and is never modified in this dialog. The new fields
 * are returned back via [AttendeeListener].
 *
 * @property mOriginalAttendee The attendee that was initially edited here.
 * @property selectedAttendee The attendee whose fields are shown in the dialog
 *
 * @see newInstance
 */
class EditAttendeeFragmentDialog : AppCompatDialogFragment() {
    private lateinit var mOriginalAttendee: Attendee
    private lateinit var mNameEditText: AppCompatEditText
    private lateinit var mPhoneEditText: AppCompatEditText
    private lateinit var mEmailEditText: AppCompatEditText
    private lateinit var layoutContacts: FrameLayout
    private lateinit var layoutAutoDialOut: RelativeLayout
    private lateinit var layoutOrganizer: RelativeLayout
    private lateinit var switchAutoDialOut: SwitchCompat
    private lateinit var switchOrganizer: SwitchCompat
    private lateinit var textTitle: AppCompatTextView
    private lateinit var imageContacts: ImageView
    private lateinit var layoutAccessCode: RelativeLayout
    private lateinit var textViewAccessCode: AppCompatTextView

    var selectedAttendee: Attendee? = null
    /**
     * -1 means there is no list position, and it is also the value when the argument is absent.
     */
    private var oldIndex: Int = -1
    var editMode: Mode = Mode.VIEW

    /**
     * This identifies the attendee picker result in onActivityResult.
     */
    private val attendeePickerRequestCode = 2

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger2.debug("EditAttendeeFragmentDialog, onViewCreated called")
    }

    /**
     * Initializes the alertDialog instance that will be returned back to the user.
     */
    private fun setupAlertDialog(alertDialog: AlertDialog) {
        val attendee = arguments?.getParcelable<Attendee>(BUNDLE_KEY_ATTENDEE)
                ?: Attendee(attendeeName = null, attendeeRole = AttendeeRole.ATTENDEE)
        // This must be assigned before populateFields. setText there fires the text watchers,
        // which call currentAttendeeVO.update(), and the default builder of currentAttendeeVO
        // reads this lateinit field.
        mOriginalAttendee = attendee
        // Because setText runs the watchers, the validators run here with setError = true. In
        // CREATE mode with no attendee, the empty name shows its error as soon as the dialog
        // opens.
        populateFields(attendee)

        // The builder gives the positive button a null listener, which would make AlertDialog
        // dismiss on any press. Replacing it here, once the dialog is shown, lets onOkClick keep
        // the dialog open when validation fails.
        positiveButton?.setOnClickListener { onOkClick(alertDialog, it) }
    }

    /**
     * Automatically inserts/selects the attendee fields.
     */
    private fun populateFields(attendee: Attendee?) {
        selectedAttendee = attendee
        mNameEditText.setText(attendee?.attendeeName)
        mPhoneEditText.setText(attendee?.attendeeNumber)
        mEmailEditText.setText(attendee?.attendeeEmail)
        // A null autoDialOut, or a null attendee, shows the switch on.
        switchAutoDialOut.isChecked = attendee?.attendeeAutoDialOut ?: true
        // Any role other than ATTENDEE turns the switch on, and so does a null attendee. When
        // currentAttendeeVO builds the attendee it writes back only ORGANIZER or ATTENDEE, so
        // other roles become ORGANIZER.
        switchOrganizer.isChecked = attendee?.attendeeRole != AttendeeRole.ATTENDEE
        // The access code row and its copy listener are set up only for a non-empty code outside
        // CREATE mode.
        val showAccessCode = selectedAttendee?.attendeeAccessCode.isNullOrEmpty().not() && editMode != Mode.CREATE
        if(showAccessCode) {
            layoutAccessCode.visibility = View.VISIBLE
            layoutAccessCode.setOnClickListener { onAccessCodeClick(it) }
            textViewAccessCode.text = selectedAttendee?.attendeeAccessCode
        }
    }

    private fun onAccessCodeClick(it: View) {
        val clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.text = selectedAttendee?.attendeeAccessCode
        Toast.makeText(requireContext(), "Copied access code to clipboard", Toast.LENGTH_SHORT).show()
    }

    /**
     * Fills the contact fields from provided [contact].
     * This is only used when user selected a contact
     *
     * @see BaseContact
     * @see ContactPicker
     */
    fun fillFromContact(contact: BaseContact) {
        mNameEditText.setText(contact.fullName)
        mPhoneEditText.setText(contact.phoneNumber)
        mEmailEditText.setText(contact.email)
    }

    /**
     * Validates the fields once again, when the pressed done button
     * @return true if the 3 fields passed the validation, false otherwise
     */
    fun validateAll(setError: Boolean): Boolean {
        val isNameValid = validateName(setError)
        val isPhoneValid = validatePhone(setError)
        val isEmailValid = validateEmail(setError)
        // The non-short-circuit `and` is intended. All three validators always run, so every
        // invalid field shows its error at once, not just the first one.
        return isNameValid and isPhoneValid and isEmailValid
    }

    /**
     * Validates the email EditText.
     * @param setError if set to true, error message will be displayed below the edit text
     */
    private fun validateEmail(setError: Boolean): Boolean {
        val editText = mEmailEditText
        val email = editText.text?.toString()
        // Unlike phone, email is always passed to Validator, so the Validator decides whether
        // empty is accepted.
        val valid = Validator.INSTANCE.isValidEmail(email)
        if (valid) {
            editText.error = null
        } else {
            if (setError)
                editText.error =
                        requireContext().getString(R.string.virtual_meeting_attendee_dialog_attendee_validate_error_email)
        }
        return valid
    }

    /**
     * Validates the name EditText.
     * @param setError if set to true, error message will be displayed below the edit text
     */
    private fun validateName(setError: Boolean): Boolean {
        val editText = mNameEditText
        val title = editText.text?.toString()
        // A name that is only whitespace counts as blank and is invalid.
        val valid = title != null && !title.isBlank()
        if (valid) {
            editText.error = null
        } else {
            if (setError)
                editText.error =
                        requireContext().getString(R.string.virtual_meeting_attendee_dialog_attendee_validate_error_name)
        }
        return valid
    }

    /**
     * Validates the phone EditText.
     * @param setError if set to true, error message will be displayed below the edit text
     */
    private fun validatePhone(setError: Boolean): Boolean {
        val editText = mPhoneEditText
        val phone = editText.text?.toString()
        // Note that the Phone is optional
        if (phone == null || phone.isEmpty()) {
            return true
        }
        val valid = Validator.INSTANCE.isValidPhone(phone)
        if (valid) {
            editText.error = null
        } else {
            if (setError)
                editText.error =
                        requireContext().getString(R.string.virtual_meeting_attendee_dialog_attendee_validate_error_phone)
        }
        return valid
    }

    /**
     * Handles when contacts image-view is clicked.
     * This will start the contact picker using [startActivityForResult]
     */
    fun onContactsClick(view: View) {
        val context = requireContext()
        // The picker is started through the main activity class of FrsipApplication. The cast
        // fails with ClassCastException if the application is another type.
        val mainActivityClass = (requireActivity().application as FrsipApplication).mainActivityClass
        val intent = Intent(context, mainActivityClass)
        intent.putExtra(
                ContactPicker.getExtraTitle(),
                "Choose attendee"
        )
        startActivityForResult(intent, attendeePickerRequestCode)
    }

    /**
     * Handles when the auto dial out row is clicked
     */
    fun onAutoDialOutRowClick(view: View) {
        // Flipping the switch does not fire the text watchers, so the state is refreshed here.
        switchAutoDialOut.isChecked = !switchAutoDialOut.isChecked
        currentAttendeeVO.update()
    }

    /**
     * Handles when the organizer row of switch button clicked
     */
    fun onOrganizerRowClick(view: View) {
        switchOrganizer.isChecked = !switchOrganizer.isChecked
        currentAttendeeVO.update()
    }

    /**
     * Handles when the cancel button of this dialog is clicked
     */
    fun ignoreDialogClick(dialog: DialogInterface, button: Int) {
    }

    /**
     * Handles when the remove button of this dialog is clicked,
     * by showing the "Remove attendee" confirmation dialog
     */
    fun showRemoveConfirmation(dialog: DialogInterface, button: Int) {
        val attendee = selectedAttendee
        if (attendee != null) {
            alert(
                    requireActivity(),
                    R.string.virtual_meeting_create_attendee_remove_dialog_message,
                    R.string.virtual_meeting_create_attendee_remove_dialog_title
            ) {
                positiveButton(android.R.string.yes) {
                    // This reports the attendee captured when the confirmation opened, together
                    // with the index from the arguments. dismiss() then closes this fragment
                    // dialog.
                    listener?.onAttendeeRemoved(oldIndex, attendee)
                    dismiss()
                }
                negativeButton(android.R.string.no) { }
            }.show()
        }
    }

    /**
     * Sets up the [alertDialog] once it is shown.
     *
     * This gets called when the [alertDialog] is visible on the UI thread, so
     * it should be safe to configure its buttons.
     *
     * @see setupAlertDialog
     */
    fun onAlertShown(alertDialog: AlertDialog, dialogInterface: DialogInterface) {
        // The show listener is the first point where the dialog's buttons exist, so
        // setupAlertDialog can only fetch positiveButton here.
        setupAlertDialog(alertDialog)
    }

    /**
     * Get's called when user presses ok button.
     *
     * If [Mode.EDIT] or [Mode.VIEW] is used, then nothing will be done. The attendee is not modified
     * via callback.
     *
     * In case of [Mode.CREATE] the fields will be validated, and errors will be displayed on invalid fields.
     * If all fields were valid, then the newly built attendee will be generated and sent via callback.
     * The dialog then will be dismissed.
     *
     * @see Mode
     * @see AttendeeListener
     */
    fun onOkClick(alertDialog: AlertDialog, it: View) {
        // Only CREATE, or any mode other than EDIT and VIEW, reaches onAttendeeSaved. EDIT and
        // VIEW always just dismiss.
        when (editMode) {
            Mode.EDIT, Mode.VIEW -> {
                // Nothing is saved in these modes
                alertDialog.dismiss()
            }
            else -> {
                // If validation fails, the dialog stays open with the field errors showing.
                if (validateAll(true)) {
                    val newAttendee = currentAttendeeVO.value()
                    if (newAttendee != null) {
                        listener?.onAttendeeSaved(oldIndex, newAttendee)
                        alertDialog.dismiss()
                    } else {
                        // A null result is only logged, and the dialog stays open.
                        Util.logError("generated attendee is null")
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // take mode
        val strEditMode = arguments?.getString(BUNDLE_KEY_EDIT_MODE, "")
        if (strEditMode != null) {
            // The argument must be the name of a Mode constant, as newInstance writes it.
            // Mode.valueOf throws IllegalArgumentException for any other string. If arguments is
            // null, editMode stays VIEW.
            editMode = Mode.valueOf(strEditMode)
        }
        // An absent key or null arguments both give -1.
        oldIndex = arguments?.getInt(BUNDLE_KEY_ATTENDEE_OLD_INDEX, -1) ?: -1
        // Assigned before the text watchers are added, since restored text fires them.
        mOriginalAttendee = arguments?.getParcelable<Attendee>(BUNDLE_KEY_ATTENDEE)
                ?: Attendee(attendeeName = null, attendeeRole = AttendeeRole.ATTENDEE)

        val builder = AppUtils.createAlertDialogBuilder(requireContext())
        val inflater = requireActivity().layoutInflater
        val diagAttendeeView = inflater
                .inflate(R.layout.diag_frag_edit_attendee_dialog, null, false)
        // initialize views
        mNameEditText = diagAttendeeView.findViewById(R.id.attendeeName)
        mPhoneEditText = diagAttendeeView.findViewById(R.id.attendeePhone)
        mEmailEditText = diagAttendeeView.findViewById(R.id.attendeeEmail)
        layoutContacts = diagAttendeeView.findViewById(R.id.flContacts)
        layoutAutoDialOut = diagAttendeeView.findViewById(R.id.rlAutoDialOut)
        layoutOrganizer = diagAttendeeView.findViewById(R.id.rlOrganizer)
        switchAutoDialOut = diagAttendeeView.findViewById(R.id.scAutoDialOut)
        switchOrganizer = diagAttendeeView.findViewById(R.id.scOrganizer)
        textTitle = diagAttendeeView.findViewById(R.id.tvTitle)
        imageContacts = diagAttendeeView.findViewById(R.id.ivContacts)
        layoutAccessCode = diagAttendeeView.findViewById(R.id.rlAccessCode)
        textViewAccessCode = diagAttendeeView.findViewById(R.id.tvAccessCode)

        // load title based on mode
        // modes: create, edit, view
        val stringTitleRes = when (editMode) {
            // Modes other than CREATE share the attendee role string as their title.
            Mode.CREATE -> R.string.virtual_meeting_attendee_dialog_title_create
            else -> R.string.virtual_meeting_attendee_role_attendee
        }
        textTitle.text = diagAttendeeView.context.getString(stringTitleRes)

        // set default contacts color
        imageContacts.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        )

        // setup listeners on the text fields
        mNameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validateName(true)
                currentAttendeeVO.update()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        mPhoneEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validatePhone(true)
                currentAttendeeVO.update()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        mEmailEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validateEmail(true)
                currentAttendeeVO.update()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        layoutContacts.setOnClickListener { onContactsClick(it) }

        // Outside CREATE, the fields cannot gain focus or show the long-press menu, so they cannot
        // be typed into or pasted into. Only CREATE wires the auto dial-out and organizer rows.
        if (editMode != Mode.CREATE) {
            imageContacts.visibility = View.GONE
            mNameEditText.isFocusable = false
            mNameEditText.isFocusableInTouchMode = false
            mNameEditText.isLongClickable = false
            mPhoneEditText.isFocusable = false
            mPhoneEditText.isFocusableInTouchMode = false
            mPhoneEditText.isLongClickable = false
            mEmailEditText.isFocusable = false
            mEmailEditText.isFocusableInTouchMode = false
            mEmailEditText.isLongClickable = false
        } else {
            layoutAutoDialOut.setOnClickListener { onAutoDialOutRowClick(it) }
            layoutOrganizer.setOnClickListener { onOrganizerRowClick(it) }
        }

        builder.setView(diagAttendeeView)

        // if EDIT mode is used, then we add neutral button, that
        // will handle removing the attendee
        if (editMode == Mode.EDIT) {
            // Removal is offered only in EDIT mode.
            builder.setNeutralButton(
                    R.string.virtual_meeting_create_attendee_remove
            ) { dialog, button -> showRemoveConfirmation(dialog, button) }
        }

        // In case the mode is EDIT or VIEW, just show ok button to dismiss
        // but when in CREATE mode lets show the cancel button
        builder.setPositiveButton(R.string.virtual_meeting_attendee_dialog_ok, null)
        if (editMode == Mode.CREATE) {
            builder.setNegativeButton(
                    R.string.virtual_meeting_attendee_dialog_cancel
            ) { dialog, button -> ignoreDialogClick(dialog, button) }
        }
        val alert = builder.create()
        alert.setOnShowListener { dialog -> onAlertShown(alert, dialog) }
        return alert;
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // if this is attendee picker, then we want to get back all the information
        // of that contact/phone line so we can fill in the fields automatically
        if (requestCode == attendeePickerRequestCode) {
            // handle result: fill automatically when the user picks a contact
            when (resultCode) {
                ContactPicker.getResultNumberSelected() -> {
                    if (data != null) {
                        val name = data.getStringExtra(ContactPicker.getExtraName())
                        val phone = data.getStringExtra(ContactPicker.getExtraNumber())
                        val email = data.getStringExtra(ContactPicker.getExtraEmail())
                        // Missing extras become "", so picking a contact overwrites all three
                        // fields, even with blanks. Result codes other than resultOk are ignored.
                        fillFromContact(BaseContact(
                                "", "", name ?: "", "",
                                phone ?: "",
                                email ?: "", name ?: ""
                        ))
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Returns the positive button of alert dialog
     */
    val positiveButton: Button?
        get() = alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)

    /**
     * Returns the alert dialog instance.
     * This will return null if the dialog was not yet initialized.
     */
    private val alertDialog: AlertDialog?
        get() = dialog as? AlertDialog

    /**
     * Represents the current attendee being built up inside this dialog.
     * As long as original attendee is not-null, we can create copy of the attendee
     * with some updated fields.
     *
     * @see update
     * @see value
     */
    private val currentAttendeeVO = AttendeeState<Attendee?>(
            default = {
                val attendee = mOriginalAttendee
                attendee.copy(
                        attendeeName = mNameEditText.text.toString(),
                        attendeeEmail = mEmailEditText.text.toString(),
                        attendeeNumber = mPhoneEditText.text.toString(),
                        attendeeRole = if (switchOrganizer.isChecked) AttendeeRole.ORGANIZER else AttendeeRole.ATTENDEE,
                        attendeeAutoDialOut = switchAutoDialOut.isChecked)
            },
            update = {
                // nothing
            })

    interface AttendeeListener {
        // The default body is empty, so implementers must only supply onAttendeeRemoved.
        fun onAttendeeSaved(oldIndex: Int, attendee: Attendee) {
            // default, nothing
        }

        fun onAttendeeRemoved(oldIndex: Int, attendee: Attendee)
    }

    var listener: AttendeeListener? = null

    companion object {
        /**
         * The key used for [Mode] of the edit attendee dialog.
         */
        const val BUNDLE_KEY_EDIT_MODE = "bundle_key_edit_mode"

        /**
         * The key used for Attendee as parcelable
         * @see Attendee
         */
        const val BUNDLE_KEY_ATTENDEE = "bundle_key_attendee"

        /**
         * The key used for getting the attendee list position in the attendees dialog fragment.
         * This can be used eg. when an existing attendee is updated.
         *
         * @see newInstance
         * @see AttendeeListener
         */
        const val BUNDLE_KEY_ATTENDEE_OLD_INDEX = "bundle_key_attendee_old_index"

        /**
         * Creates new instance of the [EditAttendeeFragmentDialog]
         *
         * @param mode the mode of dialog, see [Mode] for details
         * @param attendee the attendee that will be used during edit
         * @param oldIndex the old index of the attendee in the attendee list
         */
        fun newInstance(mode: Mode, attendee: Attendee?, oldIndex: Int): EditAttendeeFragmentDialog {
            val frag = EditAttendeeFragmentDialog()
            val args = Bundle()
            // The mode is stored by name so that onCreateDialog can rebuild it with Mode.valueOf.
            args.putString(BUNDLE_KEY_EDIT_MODE, mode.name)
            args.putParcelable(BUNDLE_KEY_ATTENDEE, attendee)
            args.putInt(BUNDLE_KEY_ATTENDEE_OLD_INDEX, oldIndex)
            frag.arguments = args
            return frag
        }

        fun show(
                parent: Fragment,
                editMode: EditContract.Mode,
                attendee: Attendee?,
                oldIndex: Int,
                listener: AttendeeListener
        ): EditAttendeeFragmentDialog {
            val manager = parent.childFragmentManager
            val transaction = manager.beginTransaction()
            // Any dialog already showing under this tag is dismissed and removed in the same
            // transaction. This keeps at most one such dialog open.
            val prev = manager.findFragmentByTag("EditAttendeeFragmentDialog")
            if (prev != null) {
                if (prev is AppCompatDialogFragment) prev.dismiss()
                transaction.remove(prev)
            }
            // Putting the transaction on the back stack lets a back press pop it.
            transaction.addToBackStack("EditAttendeeFragmentDialog")

            val fragment = EditAttendeeFragmentDialog.newInstance(
                    editMode,
                    attendee,
                    oldIndex
            )
            // The listener is held only in this instance field, not in the arguments. Callbacks
            // use ?., so when the listener is null the events are dropped.
            fragment.listener = listener

            fragment.show(transaction, "EditAttendeeFragmentDialog")
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Back press and outside touches do not close the dialog. Only its buttons or the remove
        // flow do.
        this.isCancelable = false
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
