/*
 * Backs a contact add/edit screen. Text watchers built by wrapTextWatcher update per-field
 * validity flags and record which name and number fields hold text, clearing the matching error
 * LiveData on each change. applyMode picks add (0) or edit mode; in mode 1, fetchContactDetails
 * loads the stored contact and sets which sections are visible. saveContact runs validateInputs,
 * which turns those flags into error messages and events. It then merges the stored and edited
 * contacts into a new PhonebookContact and hands it to addContact or editContact.
 * checkContactChanged chooses between a confirmation event and an immediate success event.
 */
package com.welsanor.contacts.refactor.edit

import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.viewmodel.BaseContactViewModel
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.profile.Profile
import kotlinx.coroutines.launch
import unnamed.PhonebookContact
import unnamed.ContactMerger
import unnamed.Event

internal class ContactEditorViewModel(
    private val repository: ContactsRepository
) : BaseContactViewModel(repository) {

    /**
     * 0 means add; any other value is treated as edit by the title, checkContactChanged and
     * saveContact, but applyMode only fetches the contact when it is exactly 1.
     */
    private var mode: Int = 0
    /**
     * Every flag starts true, so a field the user never touches counts as valid. Each flag is
     * written only by its watcher and read only in validateInputs.
     */
    private var phoneValid = true
    private var mobileValid = true
    private var otherValid = true
    private var countryCodeValid = true
    private var smsValid = true
    private var faxValid = true
    private var emailValid = true

    /**
     * Set only by a successful fetchContactDetails; it stays null in add mode or if the fetch
     * returned no data.
     */
    private var existingContact: PhonebookContact? = null
    /**
     * Keys ("phone", "mobile", "other") of number fields that currently hold text. Because this is
     * a set, repeated keystrokes never duplicate a key, and validateInputs needs at least one
     * entry.
     */
    private var filledNumbers = HashSet<String>()
    /**
     * Same scheme for the name fields ("first", "other", "last"); it is kept apart from
     * filledNumbers, so the shared key "other" does not collide.
     */
    private var filledNames = HashSet<String>()

    internal val phoneVisible = MutableLiveData<Boolean>()
    internal val emailVisible = MutableLiveData<Boolean>()
    internal val extraVisible = MutableLiveData<Boolean>()
    internal val titleResId = MutableLiveData<Int>()
    internal val contactLiveData = MutableLiveData<PhonebookContact>()
    internal val messageLiveData = MutableLiveData<String>()

    internal val nameError = MutableLiveData<String>()
    internal val numberError = MutableLiveData<String>()
    internal val phoneError = MutableLiveData<String>()
    internal val mobileError = MutableLiveData<String>()
    internal val otherError = MutableLiveData<String>()
    internal val contactsError = MutableLiveData<String>()
    internal val smsError = MutableLiveData<String>()
    internal val faxError = MutableLiveData<String>()
    internal val emailError = MutableLiveData<String>()

    internal val requiredEvent = MutableLiveData<Event<Boolean>>()
    internal val validationEvent = MutableLiveData<Event<Boolean>>()
    internal val emailEvent = MutableLiveData<Event<Boolean>>()
    internal val saveSuccessEvent = MutableLiveData<Event<Boolean>>()
    internal val confirmEvent = MutableLiveData<Event<PhonebookContact>>()
    internal val errorEvent = MutableLiveData<Event<String>>()

    fun getExtraVisible(): LiveData<Boolean> = extraVisible

    fun getPhoneVisible(): LiveData<Boolean> = phoneVisible

    fun getEmailVisible(): LiveData<Boolean> = emailVisible

    fun getContactLiveData(): LiveData<PhonebookContact> = contactLiveData

    /**
     * Builds a suspend lambda instead of calling the repository directly; addContact invokes it
     * inside its coroutine. Being a var, it can be replaced.
     */
    private var addAction: (PhonebookContact) -> suspend () -> Result<PhonebookContact> = {
        { repository.saveContact(it) }
    }

    private var updateAction: (PhonebookContact) -> suspend () -> Result<Boolean> = {
        { repository.updateContact(it) }
    }

    fun getContactsError(): LiveData<String> = contactsError

    fun getCountryCodeValidator() = wrapTextWatcher {
        contactsError.value = ""
        smsError.value = ""
        // Valid when empty or digits only: "44" passes, "+44" fails. The SMS watcher clears the
        // same two errors, because validateInputs sets both for a failure in either field.
        countryCodeValid = it.isEmpty() or "^[0-9]*$".toRegex().matches(it)
    }

    fun getMobileError(): LiveData<String> = mobileError

    fun getMobileNumberValidator() = getNumberTextWatcher("mobile") {
        mobileError.value = ""
        // Mobile is tracked under "mobile" in filledNumbers before this format check runs.
        mobileValid = it.isEmpty() or PhoneNumberUtils.isGlobalPhoneNumber(it)
    }

    fun getSmsError(): LiveData<String> = smsError

    fun getSmsValidator() = wrapTextWatcher {
        smsError.value = ""
        contactsError.value = ""
        // Same digits-only rule as the country code: "07700" passes, "0770-0" fails.
        smsValid = it.isEmpty() or "^[0-9]*$".toRegex().matches(it)
    }

    fun getFaxError(): LiveData<String> = faxError

    fun getFaxValidator() = wrapTextWatcher {
        faxError.value = ""
        faxValid = it.isEmpty() or "^[0-9]*$".toRegex().matches(it)
    }

    fun getOtherError(): LiveData<String> = otherError

    fun getEmailError(): LiveData<String> = emailError

    fun getEmailValidator() = wrapTextWatcher {
        emailError.value = ""
        // An empty email is valid, so email is optional and only its format is checked.
        emailValid = it.isEmpty() or Patterns.EMAIL_ADDRESS.matcher(it).matches()
    }

    fun getNumberError(): LiveData<String> = numberError

    /**
     * Wraps a number field's own check: it first clears the shared numberError and updates
     * filledNumbers for this key, so the "enter a number" state follows every edit.
     */
    fun getNumberTextWatcher(key: String, validate: (String) -> Unit) = wrapTextWatcher {
        numberError.value = ""
        if (it.isEmpty()) {
            filledNumbers.remove(key)
        } else {
            filledNumbers.add(key)
        }
        validate(it)
    }

    fun getOtherNumberValidator() = getNumberTextWatcher("other") {
        otherError.value = ""
        otherValid = it.isEmpty() or PhoneNumberUtils.isGlobalPhoneNumber(it)
    }

    fun getPhoneError(): LiveData<String> = phoneError

    fun getPhoneNumberValidator() = getNumberTextWatcher("phone") {
        phoneError.value = ""
        phoneValid = it.isEmpty() or PhoneNumberUtils.isGlobalPhoneNumber(it)
    }

    fun getNameError(): LiveData<String> = nameError

    /**
     * Name counterpart of getNumberTextWatcher: it clears nameError and records whether this name
     * field is filled in filledNames.
     */
    fun getNameTextWatcher(key: String, validate: (String) -> Unit) = wrapTextWatcher {
        nameError.value = ""
        if (it.isEmpty()) {
            filledNames.remove(key)
        } else {
            filledNames.add(key)
        }
        validate(it)
    }

    /**
     * Name fields have no format rule; their watchers only feed filledNames.
     */
    fun getFirstNameValidator() = getNameTextWatcher("first") {  }

    fun getOtherNameValidator() = getNameTextWatcher("other") { }

    fun getLastNameValidator() = getNameTextWatcher("last") { }

    /**
     * Validation runs from onTextChanged with the field's full current text; the other two
     * callbacks do nothing.
     */
    fun wrapTextWatcher(validate: (String) -> Unit): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            validate(s.toString())
        }

    }

    fun getTitleResId(): LiveData<Int> = titleResId

    /**
     * ("44", "7700") gives "+(44)7700"; an empty code returns the number unchanged. stripSmsPrefix
     * and extractBracketedNumber split this form back apart.
     */
    fun formatNumber(countryCode: String, smsNumber: String): String {
        return if (countryCode.isNotEmpty())
            "+($countryCode)${smsNumber}"
        else smsNumber
    }

    // Returns the part after a "+(code)" prefix, or the input unchanged
    fun stripSmsPrefix(smsNumber: String): String {
        var result = smsNumber
        // All three characters must appear somewhere in the text. The part after the first ")" is
        // passed through Html.fromHtml, and appending the result to a string keeps only its text,
        // so "+(44)7700" yields "7700".
        if (smsNumber.contains("+") && smsNumber.contains("(") && smsNumber.contains(")")) {
            result = ""
            result += Html.fromHtml(
                smsNumber.substring(smsNumber.indexOf(")") + 1)
            )
        }
        return result
    }

    // Returns the code inside a "+(code)" prefix, or an empty string
    fun extractBracketedNumber(smsNumber: String): String {
        var result = ""
        if (smsNumber.contains("+") && smsNumber.contains("(") && smsNumber.contains(")"))
            // Takes the text between the first "(" and the first ")", so "+(44)7700" yields "44".
            result += Html.fromHtml(
                smsNumber.substring(smsNumber.indexOf("(") + 1, smsNumber.indexOf(")"))
            )
        return result
    }

    fun getMessage(): LiveData<String> = messageLiveData

    fun getSaveSuccessEvent(): LiveData<Event<Boolean>> = saveSuccessEvent

    fun getEmailEvent(): LiveData<Event<Boolean>> = emailEvent

    fun getRequiredEvent(): LiveData<Event<Boolean>> = requiredEvent

    fun getValidationEvent(): LiveData<Event<Boolean>> = validationEvent

    fun getConfirmEvent(): LiveData<Event<PhonebookContact>> = confirmEvent

    /**
     * Sets the title, starts the fetch in edit mode only when an id is given, and forwards any
     * incoming error message as a one-shot event.
     */
    fun applyMode(contactMode: Int, contactId: String?, errorMsg: String?) {
        mode = contactMode
        titleResId.value =
            if (mode == 0) R.string.add_contact else R.string.edit_contact
        if (mode == 1) {
            contactId?.let { fetchContactDetails(it) }
        }
        errorMsg?.let {
            errorEvent.value = Event(it)
        }
    }

    /**
     * The contact and visibility LiveData change only on SUCCESS with non-null data; on any other
     * result existingContact keeps the value returned in the response.
     */
    fun fetchContactDetails(contactId: String) {
        viewModelScope.launch {
            val response = repository.getContact(contactId)

            processResponse(response) {
                if (it.status == Result.Status.SUCCESS) {
                    existingContact = it.data
                    if (existingContact != null) {
                        contactLiveData.value = existingContact
                        // Each section opens when the loaded contact already has a value in one of
                        // the fields checked here, so stored data is never hidden on load.
                        phoneVisible.value = existingContact!!.run {
                            hasNameTitle() or hasOtherName()
                        }
                        emailVisible.value = existingContact!!.run {
                            hasMobileNumber() or hasOtherNumber() or hasSmsNumber() or hasFax()
                        }
                        extraVisible.value = existingContact!!.run {
                            hasJobTitle() or hasDepartment()
                        }
                    }
                }
            }
        }
    }

    fun addContact(contact: PhonebookContact) {
        // Loading is shown before the launch. processResponse receives the response afterwards.
        setLoadingState()
        viewModelScope.launch {
            val response = addAction(contact).invoke()

            processResponse(response) {
                if (it.status == Result.Status.SUCCESS) {
                    messageLiveData.value =
                        repository.context.getString(R.string.message_add_contact_success)
                    saveSuccessEvent.value = Event(true)
                } else {
                    // Uses the server body's message if there is one, otherwise the error's own
                    // message; both may be null.
                    messageLiveData.value = it.error?.body?.message ?: it.error?.message
                }
            }
        }
    }

    fun editContact(contact: PhonebookContact) {
        // Same flow as addContact, but it uses updateAction and the update success string.
        setLoadingState()
        viewModelScope.launch {
            val response = updateAction(contact).invoke()

            processResponse(response) {
                if (it.status == Result.Status.SUCCESS) {
                    messageLiveData.value =
                        repository.context.getString(R.string.message_update_contact_success)
                    saveSuccessEvent.value = Event(true)
                } else {
                    messageLiveData.value = it.error?.body?.message ?: it.error?.message
                }
            }
        }
    }

    /**
     * Every check runs with no early return, so all field errors appear at once. A missing name
     * fires requiredEvent; number, phone, mobile, other, country code and SMS failures fire
     * validationEvent; an email failure fires emailEvent. A fax failure only sets faxError. For
     * example, phone "12a" sets phoneError, fires validationEvent and returns false.
     */
    fun validateInputs(): Boolean {
        val hasName = filledNames.size > 0
        val hasNumber = filledNumbers.size > 0
        if (!hasName) {
            nameError.value = getContext().getString(R.string.please_enter_name)
            requiredEvent.value = Event(true)
        }
        if (!hasNumber) {
            numberError.value = getContext().getString(R.string.please_enter_number)
        }
        if (!phoneValid) {
            phoneError.value = getContext().getString(R.string.invalid_number)
        }
        if (!mobileValid) {
            mobileError.value = getContext().getString(R.string.invalid_number)
        }
        if (!otherValid) {
            otherError.value = getContext().getString(R.string.invalid_number)
        }
        // The country code and SMS checks write the same two errors, so either failure marks both
        // the SMS and the contacts field.
        if (!countryCodeValid) {
            contactsError.value = getContext().getString(R.string.contacts_invalid)
            smsError.value = getContext().getString(R.string.invalid_number)
        }
        if (!smsValid) {
            contactsError.value = getContext().getString(R.string.contacts_invalid)
            smsError.value = getContext().getString(R.string.invalid_number)
        }
        if (!faxValid) {
            faxError.value = getContext().getString(R.string.invalid_number)
        }
        if (
            !hasNumber or !phoneValid or !mobileValid or !otherValid
            or !countryCodeValid or !smsValid
        ) {
            validationEvent.value = Event(true)
        }
        if (!emailValid) {
            emailError.value = getContext().getString(R.string.invalid_email)
            emailEvent.value = Event(true)
        }

        return hasName and hasNumber and phoneValid and mobileValid and otherValid and
                countryCodeValid and smsValid and faxValid and emailValid
    }

    /**
     * In add mode, a non-empty contact asks for confirmation and an empty one goes straight to
     * success. In edit mode, success is immediate when nothing was loaded or nothing changed;
     * otherwise confirmation is asked.
     */
    fun checkContactChanged(contact: PhonebookContact) {
        if (mode == 0) {
            if (!contact.isEmpty) {
                confirmEvent.value = Event(contact)
            } else {
                saveSuccessEvent.value = Event(true)
            }
        } else {
            if (existingContact == null || existingContact?.isSameContact(contact) == true) {
                saveSuccessEvent.value = Event(true)
            } else {
                confirmEvent.value = Event(contact)
            }
        }
    }

    /**
     * Does nothing unless validateInputs passes; in that case the error messages and events set
     * there are the only result.
     */
    fun saveContact(contact: PhonebookContact) {
        if (validateInputs()) {
            val newContact = PhonebookContact()
            val existing = existingContact
            if (existing != null) {
                // The stored contact is merged in before the edited one, into a fresh PhonebookContact, so
                // existingContact itself is not written to here.
                ContactMerger.mergeExisting(newContact, existing)
            }
            // The edited contact is merged after the stored one.
            ContactMerger.mergeEdited(newContact, contact)
            // Owner and record type are set after both merges, so these values replace whatever
            // the merges produced.
            newContact.recordOwner = Profile.getUsername(getContext())
            newContact.recordType = PhonebookContact.defaultRecordType()
            if (mode == 0) {
                addContact(newContact)
            } else {
                existingContact?.let { existing ->
                    existing.contactId?.let {
                        contact.contactId = it
                    }
                }
                editContact(newContact)
            }
        }
    }

    fun toggleExtraVisible() {
        // A null value (never set) becomes true; otherwise the value flips, so true becomes false.
        extraVisible.value = if (extraVisible.value == null) true else extraVisible.value?.not()
    }

    fun togglePhoneVisible() {
        phoneVisible.value = if (phoneVisible.value == null) true else phoneVisible.value?.not()
    }

    fun toggleEmailVisible() {
        emailVisible.value = if (emailVisible.value == null) true else emailVisible.value?.not()
    }

    fun getErrorEvent(): LiveData<Event<String>> = errorEvent

    companion object
}
