/*
 * Drives a contact detail screen by turning one PhonebookContact into many LiveData streams of
 * texts, resource ids, flags and View visibility constants for the screen to observe. loadContact
 * either binds the passed contact at once (local-only) or fetches it through refreshContact, and
 * both paths end in bindContact. bindContact stores the contact in _contact, and every later
 * action (chat, calls, email, navigation, editing, favorite, delete) reads it back through
 * currentContact. App bar offset changes feed onAppBarOffsetChanged, which reshapes the title and
 * header. loadAvatar hands a PaletteTintCallback to the repository, and that callback replaces the
 * cached avatar colours once the image arrives.
 */
package com.welsanor.contacts.refactor.view

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.FavoriteContactSyncState
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.edit.ContactEditorActivity
import com.welsanor.contacts.refactor.viewmodel.BaseContactViewModel
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.utilities.pickPaletteSwatch
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.launch
import kotlin.math.min
import unnamed.AppUtils
import unnamed.AvatarLoader.AvatarCallback
import unnamed.ColorCache
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import unnamed.PhonebookContact
import unnamed.ContactUtils
import unnamed.DeviceFeatures
import unnamed.Event
import unnamed.Logger2

class ContactViewViewModel(private val repository: ContactsRepository) : BaseContactViewModel(repository) {

    //region Properties
    private val _contact = MutableLiveData<PhonebookContact?>()
    val contact: LiveData<PhonebookContact?> get() = _contact
    /**
     * Picks the fetch source in refreshContact and, when true, turns canMessage off. Only
     * refreshContact assigns it, so a local-only load keeps whatever value it already had, false
     * by default.
     */
    private var isCorporate: Boolean = false
    /**
     * Only loadContact sets this, and only to true. Nothing shown resets it, so from then on every
     * refreshContact call returns early.
     */
    private var isLocalOnly: Boolean = false
    /**
     * Kept by onAppBarOffsetChanged. bindContact reads it to decide whether to fill the collapsed
     * title right away.
     */
    private var isCollapsed: Boolean = false
    /**
     * True when the contact's formatted pronunciation name is non-empty. It decides whether the
     * header can be shown at all.
     */
    private var hasCompany: Boolean = false
    /**
     * Default id for a no-argument refreshContact. It stays empty until the first remote refresh.
     */
    private var currentId: String = ""

    /**
     * Ranges from 0 to 1 and is derived from the remaining app bar scroll in
     * onAppBarOffsetChanged.
     */
    private val _scrollFraction = MutableLiveData<Float>()
    val scrollFraction: LiveData<Float> get() = _scrollFraction

    private val _toolbarTitleVisibility = MutableLiveData<Int>()
    val toolbarTitleVisibility: LiveData<Int> get() = _toolbarTitleVisibility
    private val _headerVisibility = MutableLiveData<Int>()
    val headerVisibility: LiveData<Int> get() = _headerVisibility
    private val _collapsedTitle = MutableLiveData<String>()
    val collapsedTitle: LiveData<String> get() = _collapsedTitle

    private val _avatarBackgroundColor = MutableLiveData<Int>()
    val avatarBackgroundColor: LiveData<Int> get() = _avatarBackgroundColor
    private val _avatarTextColor = MutableLiveData<Int>()
    val avatarTextColor: LiveData<Int> get() = _avatarTextColor

    /**
     * Receives the contact's imUser value when one exists.
     */
    private val _photoUrl = MutableLiveData<Event<String>>()
    val photoUrl: LiveData<Event<String>> get() = _photoUrl

    private val _photoVisibility = MutableLiveData<Int>()
    val photoVisibility: LiveData<Int> get() = _photoVisibility
    /**
     * bindContact fills these four streams, in order, with the phone, mobile, other and SMS
     * numbers.
     */
    private val _jobTitle = MutableLiveData<Event<String>>()
    val jobTitle: LiveData<Event<String>> get() = _jobTitle
    private val _departmentName = MutableLiveData<Event<String>>()
    val departmentName: LiveData<Event<String>> get() = _departmentName
    private val _officeName = MutableLiveData<Event<String>>()
    val officeName: LiveData<Event<String>> get() = _officeName
    private val _phoneExtension = MutableLiveData<Event<String>>()
    val phoneExtension: LiveData<Event<String>> get() = _phoneExtension

    /**
     * Receives the fax number. It has no visibility stream of its own.
     */
    private val _phoneNumber = MutableLiveData<Event<String>>()
    val phoneNumber: LiveData<Event<String>> get() = _phoneNumber
    private val _callButtonVisibility = MutableLiveData<Int>()
    val callButtonVisibility: LiveData<Int> get() = _callButtonVisibility
    private val _addressVisibility = MutableLiveData<Int>()
    val addressVisibility: LiveData<Int> get() = _addressVisibility
    private val _contactInfoVisibility = MutableLiveData<Int>()
    val contactInfoVisibility: LiveData<Int> get() = _contactInfoVisibility

    private val _emailText = MutableLiveData<Event<String>>()
    val emailText: LiveData<Event<String>> get() = _emailText
    private val _addressText = MutableLiveData<Event<String>>()
    val addressText: LiveData<Event<String>> get() = _addressText

    private val _jobTitleVisibility = MutableLiveData<Int>()
    val jobTitleVisibility: LiveData<Int> get() = _jobTitleVisibility
    private val _jobTitleLabelVisibility = MutableLiveData<Int>()
    val jobTitleLabelVisibility: LiveData<Int> get() = _jobTitleLabelVisibility
    private val _primaryActionVisibility = MutableLiveData<Int>()
    val primaryActionVisibility: LiveData<Int> get() = _primaryActionVisibility
    private val _extraInfoRowVisibility = MutableLiveData<Int>()
    val extraInfoRowVisibility: LiveData<Int> get() = _extraInfoRowVisibility
    private val _combinedVisibility = MutableLiveData<Int>()
    val combinedVisibility: LiveData<Int> get() = _combinedVisibility
    private val _videoCallVisibility = MutableLiveData<Int>()
    val videoCallVisibility: LiveData<Int> get() = _videoCallVisibility

    /**
     * bindContact fills these six streams, in order, with the formatted pronunciation name,
     * otherName, nameTitle, company, jobTitle and department.
     */
    private val _companyName = MutableLiveData<Event<String>>()
    val companyName: LiveData<Event<String>> get() = _companyName
    private val _website = MutableLiveData<Event<String>>()
    val website: LiveData<Event<String>> get() = _website
    private val _location = MutableLiveData<Event<String>>()
    val location: LiveData<Event<String>> get() = _location
    private val _workPhone = MutableLiveData<Event<String>>()
    val workPhone: LiveData<Event<String>> get() = _workPhone
    private val _mobilePhone = MutableLiveData<Event<String>>()
    val mobilePhone: LiveData<Event<String>> get() = _mobilePhone
    private val _homePhone = MutableLiveData<Event<String>>()
    val homePhone: LiveData<Event<String>> get() = _homePhone
    /**
     * Holds a string resource id, either faculty_student or faculty_employee, chosen from the
     * employee type.
     */
    private val _facultyLabelRes = MutableLiveData<Event<Int>>()
    val facultyLabelRes: LiveData<Event<Int>> get() = _facultyLabelRes
    private val _schoolIcon = MutableLiveData<Event<Int>>()
    val schoolIcon: LiveData<Event<Int>> get() = _schoolIcon
    /**
     * These four streams carry the faculty, student program, student year and student level.
     */
    private val _department = MutableLiveData<Event<String>>()
    val department: LiveData<Event<String>> get() = _department
    private val _jobRole = MutableLiveData<Event<String>>()
    val jobRole: LiveData<Event<String>> get() = _jobRole
    private val _orgUnit = MutableLiveData<Event<String>>()
    val orgUnit: LiveData<Event<String>> get() = _orgUnit
    private val _notes = MutableLiveData<Event<String>>()
    val notes: LiveData<Event<String>> get() = _notes
    private val _contactId = MutableLiveData<Event<String>>()
    val contactId: LiveData<Event<String>> get() = _contactId

    /**
     * Receives the contact's index letter in loadContact.
     */
    private val _presenceText = MutableLiveData<String>()
    val presenceText: LiveData<String> get() = _presenceText

    private val _departmentVisibility = MutableLiveData<Int>()
    val departmentVisibility: LiveData<Int> get() = _departmentVisibility
    private val _officeVisibility = MutableLiveData<Int>()
    val officeVisibility: LiveData<Int> get() = _officeVisibility
    private val _phoneExtensionVisibility = MutableLiveData<Int>()
    val phoneExtensionVisibility: LiveData<Int> get() = _phoneExtensionVisibility

    private val _canDial = MutableLiveData<Boolean>()
    val canDial: LiveData<Boolean> get() = _canDial
    private val _canMessage = MutableLiveData<Boolean>()
    val canMessage: LiveData<Boolean> get() = _canMessage
    /**
     * Starts at false, so toggleFavorite has a value to negate even before a contact has been
     * bound.
     */
    private val _isFavorite = MutableLiveData<Boolean>(false)
    val isFavorite: LiveData<Boolean> get() = _isFavorite

    /**
     * Stays in its initial state until requestDelete runs. The screen is expected to call
     * deleteContact after confirmation.
     */
    private val _showConfirmEvent = MutableLiveData<Event<Boolean>?>()
    val showConfirmEvent: LiveData<Event<Boolean>?> get() = _showConfirmEvent
    private val _deleteSuccessEvent = MutableLiveData<Event<Boolean>?>()
    val deleteSuccessEvent: LiveData<Event<Boolean>?> get() = _deleteSuccessEvent
    private val _deleteFailureEvent = MutableLiveData<Event<Boolean>?>()
    val deleteFailureEvent: LiveData<Event<Boolean>?> get() = _deleteFailureEvent

    /**
     * Re-reads _contact on every access and is null until bindContact first runs. Many actions
     * below fall back to the text "null" in that case.
     */
    private val currentContact: PhonebookContact?
        get() = _contact.value
    //endregion

    /**
     * Binds the [contact] information to the UI.
     */
    private fun bindContact(contact: PhonebookContact) {
        // Set first so that currentContact is already valid for anything this binding triggers.
        this._contact.value = contact
        // A contact with an empty formatted pronunciation name gets hasCompany false, and the
        // header becomes GONE here and in every later offset change.
        this.hasCompany = contact.getFormattedPronunciationName(context).isNotEmpty()
        this._headerVisibility.value = if (hasCompany) View.VISIBLE else View.GONE

        // In school mode the school icon and the contact id are emitted in addition to the normal
        // fields.
        if (DeviceFeatures.isSchoolMode()) {
            this._schoolIcon.value = Event(R.drawable.baseline_school_black)
            this._contactId.value = Event(contact.contactId)
        }

        // When the bar is expanded this is skipped, and onAppBarOffsetChanged sets the title on
        // its next offset event.
        if (isCollapsed) {
            this._collapsedTitle.value = contact.getDisplayName(context)
        }

        if (contact.hasImUser()) {
            this._photoUrl.value = Event(contact.imUser)
            this._photoVisibility.value = View.VISIBLE
        } else {
            this._photoVisibility.value = View.GONE
        }

        // In school mode the number is shown without its label.
        if (contact.hasPhoneNumber()) {
            this._jobTitleLabelVisibility.value = if (DeviceFeatures.isSchoolMode()) View.GONE else View.VISIBLE
            this._jobTitle.value = Event(contact.phoneNumber)
            this._jobTitleVisibility.value = View.VISIBLE
        } else {
            this._jobTitleVisibility.value = View.GONE
            this._jobTitleLabelVisibility.value = View.GONE
        }

        // This block and the next two only write when the number exists; otherwise both streams
        // keep their earlier values.
        if (contact.hasMobileNumber()) {
            this._departmentName.value = Event(contact.mobileNumber)
            // Only the first number present among phone, mobile, other and SMS is VISIBLE. Later
            // numbers are INVISIBLE, so they keep their space. Example: a contact with mobile and
            // SMS but no phone gets mobile VISIBLE and SMS INVISIBLE, and "other" is left
            // untouched.
            this._departmentVisibility.value = if (contact.hasPhoneNumber()) View.INVISIBLE else View.VISIBLE
        }

        if (contact.hasOtherNumber()) {
            this._officeName.value = Event(contact.otherNumber)
            this._officeVisibility.value = if (contact.hasPhoneNumber() || contact.hasMobileNumber()) View.INVISIBLE else View.VISIBLE
        }

        if (contact.hasSmsNumber()) {
            this._phoneExtension.value = Event(contact.smsNumber)
            this._phoneExtensionVisibility.value = if (contact.hasPhoneNumber() || contact.hasMobileNumber() || contact.hasOtherNumber()) View.INVISIBLE else View.VISIBLE
        }

        if (contact.hasFax()) {
            this._phoneNumber.value = Event(contact.fax)
        }

        // The contact info section shows when either an email or a location exists. The address
        // row within it needs a location.
        this._contactInfoVisibility.value = if (contact.hasEmail() || contact.hasLocation()) View.VISIBLE else View.GONE

        if (contact.hasEmail()) {
            this._emailText.value = Event(contact.email)
        }

        if (contact.hasLocation()) {
            this._addressText.value = Event(contact.location)
        }

        this._addressVisibility.value = if (contact.hasLocation()) View.VISIBLE else View.GONE

        // School mode counts as having a name even when the contact has none.
        val hasName = contact.hasAnyName() || DeviceFeatures.isSchoolMode()
        // Example: a named contact without work info gets the primary and extra rows VISIBLE and
        // the video and combined rows GONE. With both, all four are VISIBLE.
        this._primaryActionVisibility.value = if (hasName || contact.hasWorkInfo()) View.VISIBLE else View.GONE
        this._extraInfoRowVisibility.value = if (hasName) View.VISIBLE else View.GONE
        this._videoCallVisibility.value = if (contact.hasWorkInfo()) View.VISIBLE else View.GONE
        this._combinedVisibility.value = if (hasName && contact.hasWorkInfo()) View.VISIBLE else View.GONE

        if (contact.hasPronunciation()) {
            this._companyName.value = Event(contact.getFormattedPronunciationName(context))
        }

        if (contact.hasOtherName()) {
            this._website.value = Event(contact.otherName)
        }

        if (contact.hasNameTitle()) {
            this._location.value = Event(contact.nameTitle)
        }

        if (contact.hasCompany()) {
            this._workPhone.value = Event(contact.company)
        }

        if (contact.hasJobTitle()) {
            this._mobilePhone.value = Event(contact.jobTitle)
        }

        if (contact.hasDepartment()) {
            this._homePhone.value = Event(contact.department)
        }

        if (contact.hasFaculty()) {
            this._department.value = Event(contact.faculty)
            // The student check ignores case, so "STUDENT" and "student" give the same label if
            // that is what studentType returns.
            val label = if (contact.employeeType.equals(PhonebookContact.studentType(), ignoreCase = true)) {
                R.string.faculty_student
            } else {
                R.string.faculty_employee
            }

            this._facultyLabelRes.value = Event(label)
        }

        if (contact.hasStudentProgram()) {
            this._jobRole.value = Event(contact.studentProgram)
        }

        if (contact.hasStudentYear()) {
            this._orgUnit.value = Event(contact.studentYear)
        }

        if (contact.hasStudentLevel()) {
            this._notes.value = Event(contact.studentLevel)
        }

        // The call button follows the video-call rule, while canDial follows the audio-call rule.
        // Both are always false in school mode.
        this._callButtonVisibility.value = if (canMakeVideoCall(contact)) View.VISIBLE else View.GONE
        this._canDial.value = canMakeCall(contact)
        // Messaging needs either feature flag to be on, and even then it is denied for corporate
        // contacts.
        this._canMessage.value = if (AppUtils.isSupportFavoriteEnabled(context) || DeviceFeatures.isMessagingEnabled(context)) {
            !isCorporate
        } else false
        _isFavorite.value = contact.isFavorite(context)
    }

    //region public API
    /**
     * Initializes the [contact] to be displayed in this view.
     */
    fun loadContact(contact: PhonebookContact, isCorporate: Boolean, isLocalOnly: Boolean) {
        // Colours come from the cache by contact id before any fetch finishes, so the avatar is
        // tinted at once. The palette callback can overwrite them later.
        this._avatarBackgroundColor.value = ColorCache.INSTANCE.getColor(context, contact.contactId)
        this._avatarTextColor.value = ColorCache.INSTANCE.darkenColor(context, contact.contactId)
        this._presenceText.value = contact.getIndexLetter(context)

        // On the remote path the isCorporate argument goes to refreshContact; on the local path it
        // is ignored.
        if (isLocalOnly) {
            this.isLocalOnly = isLocalOnly
            bindContact(contact)
        } else {
            refreshContact(contact.contactId, isCorporate)
        }
    }

    /**
     * Checks if the current user can make audio calls.
     */
    fun canMakeCall(contact: PhonebookContact) = !DeviceFeatures.isSchoolMode() && ContactUtils.isCallEnabled(context) && contact.isCurrentUser(context)

    /**
     * Checks if the current user can make video calls.
     */
    fun canMakeVideoCall(contact: PhonebookContact) = !DeviceFeatures.isSchoolMode() && ContactUtils.isVideoCallEnabled(context) && contact.isCurrentUser(context)

    /**
     * Loads the contact avatar in the given [imageView].
     */
    fun loadAvatar(imageView: ImageView) {
        // Does nothing until a contact with an imUser is bound.
        this.currentContact?.imUser?.let { imUser ->
            repository.getAvatar(imageView, imUser, false, R.drawable.transparent_image, PaletteTintCallback(imageView, this))
        }
    }

    /**
     * Callback listener to be called when
     * the app bar is offset.
     */
    fun onAppBarOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
        // The offset runs from 0 (expanded) to minus totalScrollRange (collapsed), so totalScroll
        // is the remaining scroll. Example: with range 300 and offset −280, totalScroll is 20,
        // which gives fraction 0.2, the title INVISIBLE, and the header INVISIBLE when hasCompany.
        val totalScroll = appBarLayout.totalScrollRange + offset
        isCollapsed = totalScroll == 0

        // The title is cleared while expanded and filled only at full collapse.
        _collapsedTitle.value = if (isCollapsed) currentContact?.getDisplayName(context) else ""
        // Reaches 1 once 100 or more pixels of scroll remain, so only the last 100 pixels before
        // collapse change the fraction.
        _scrollFraction.value = min(1f, totalScroll.toFloat() / 100)
        _toolbarTitleVisibility.value = if (totalScroll < 25) View.INVISIBLE else View.VISIBLE
        _headerVisibility.value = if (hasCompany) (if (totalScroll < 25) View.INVISIBLE else View.VISIBLE) else View.GONE
    }

    /**
     * Returns an [AppBarLayout.OnOffsetChangedListener] for
     * listening for offset changes in the app bar.
     */
    fun createOffsetListener(): AppBarLayout.OnOffsetChangedListener {
        // The caller has to register this listener on the AppBarLayout; each event is forwarded
        // unchanged.
        return AppBarLayout.OnOffsetChangedListener { appBarLayout, offset -> onAppBarOffsetChanged(appBarLayout, offset) }
    }

    /**
     * Toggles the value of [isFavorite].
     */
    fun toggleFavorite() {
        // Flips the stored flag. Because it starts at false, the value is not null here in the
        // shown code.
        _isFavorite.value = _isFavorite.value?.let { !it }
        // Persists the new flag on the contact and then passes the contact, the update action and
        // the LiveData on for syncing. Without a bound contact, a null contact is passed.
        currentContact?.saveFavorite(context, _isFavorite.value == true)
        FavoriteContactSyncState.localUpdate(currentContact, updateAction, _isFavorite)
    }

    /**
     * Invokes a chat action with the contact's IM user.
     */
    fun startChat(activity: ContactViewActivity) {
        // Without a bound contact, or without an imUser, the repository receives the string
        // "null".
        repository.startChat(activity, currentContact?.imUser.toString())
    }

    /**
     * Invokes an audio call action with [number]. By default, this will use the contact's preferred
     * number.
     */
    fun startSms(activity: ContactViewActivity, number: String = getPreferredName()) {
        // Passes the number and display name to repository.startCall. The default number is
        // computed when the call is made, from the contact bound at that moment.
        repository.startCall(activity, number, currentContact?.getDisplayName(activity).toString())
    }

    /**
     * Invokes a video call action with [number]. By default, this will use the contact's preferred
     * number.
     */
    fun startCall(activity: ContactViewActivity, number: String = getPreferredName()) {
        // Passes the number and display name to repository.startVideoCall, with the same
        // default-number rule as startSms.
        repository.startVideoCall(activity, number, currentContact?.getDisplayName(activity).toString())
    }

    /**
     * Returns the first number the contact has, checking the phone, mobile, other and SMS
     * numbers in that order, or an empty string.
     */
    fun getPreferredName(): String {
        // Example: a contact with only other and SMS numbers yields the other number. A contact
        // with no numbers, or no bound contact, yields "".
        return when {
            currentContact?.hasPhoneNumber() == true -> currentContact!!.phoneNumber
            currentContact?.hasMobileNumber() == true -> currentContact!!.mobileNumber
            currentContact?.hasOtherNumber() == true -> currentContact!!.otherNumber
            currentContact?.hasSmsNumber() == true -> currentContact!!.smsNumber
            else -> ""
        }
    }

    /**
     * Navigates to the contact's address.
     */
    fun navigateToAddress(activity: ContactViewActivity) {
        // The location is percent-encoded for the query. A missing location produces "q=null".
        val googleUrl = "google.navigation:q=${currentContact?.location?.let { Uri.encode(it) }}"
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(googleUrl)))
    }

    /**
     * Opens an email client to send the contact's email.
     */
    fun sendEmail(activity: ContactViewActivity) {
        // The email is inserted without encoding. With no contact or no email the URI becomes
        // "mailto:null".
        Uri.parse("mailto:${currentContact?.email}").let {
            activity.startActivity(Intent(Intent.ACTION_VIEW, it))
        }
    }

    /**
     * Opens the editor page for this contact.
     */
    fun openEditor(activity: ContactViewActivity) {
        // currentContact may be null here if nothing has been bound yet.
        ContactEditorActivity.start(activity, currentContact)
    }

    /**
     * Deletes this contact
     */
    fun deleteContact() {
        // The loading state is set before the coroutine runs. If no contact is bound, the
        // coroutine returns and neither delete event fires.
        setLoadingState()

        viewModelScope.launch {
            val contact = currentContact ?: return@launch

            // deleteAction builds a suspend lambda around repository.deleteContact, and invoke()
            // runs it inside this coroutine. The result then goes to processResponse together with
            // the handler block.
            processResponse(deleteAction(contact).invoke()) {
                if (it.status == Result.Status.SUCCESS) {
                    _deleteSuccessEvent.value = Event(true)
                } else {
                    _deleteFailureEvent.value = Event(true)
                }
            }
        }
    }

    /**
     * Only asks the screen to confirm; the deletion itself happens in deleteContact.
     */
    fun requestDelete() {
        _showConfirmEvent.value = Event(true)
    }
    //endregion

    fun refreshContact(id: String = currentId, isCorporate: Boolean = this.isCorporate) {
        // Local-only contacts are never fetched. The success state is set so the screen can leave
        // any loading display.
        if (isLocalOnly) {
            Logger2.log("Contact is local only. Ignoring refresh")
            setSuccessState()
            return
        }

        // The arguments are stored so that a later refreshContact() with no arguments repeats the
        // same source and id.
        this.isCorporate = isCorporate
        this.currentId = id
        setLoadingState()

        viewModelScope.launch {
            // Corporate contacts and regular contacts are fetched through different repository
            // calls.
            val result = if (isCorporate) {
                repository.getCorporateContact(id)
            } else {
                repository.getContact(id)
            }
            processResponse(result) {
                Logger2.log("local contacts fetched")

                if (it.status == Result.Status.SUCCESS) {
                    // Any status other than SUCCESS leaves the previously bound contact in place.
                    // The cast throws if data is null or not a PhonebookContact.
                    bindContact(it.data as PhonebookContact)
                }
            }
        }
    }

    /**
     * Action that saves the given contact through the repository; passed on when the favorite
     * state is synced.
     */
    private var updateAction: (PhonebookContact) -> suspend () -> Result<Boolean> = { contact -> { repository.updateFavoriteList(contact) } }

    /**
     * Action that deletes the given contact through the repository.
     */
    private var deleteAction: (PhonebookContact) -> suspend () -> Result<Boolean> = { contact -> { repository.deleteContact(contact) } }

    /**
     * Bridges the avatar load to colour extraction by keeping the target view and the view model
     * for use once loading completes.
     */
    private class PaletteTintCallback(private val view: ImageView, private val model: ContactViewViewModel) : AvatarCallback {
        /**
         * The drawable is cast to BitmapDrawable, and the cast throws if the view holds any other
         * drawable type. Palette.generate runs asynchronously and calls back with a palette that
         * may be null.
         */
        override fun onComplete() {
            (view.drawable as BitmapDrawable).let { drawable ->
                Palette.from(drawable.bitmap).generate {
                    applyPaletteTint(model, it)
                }
            }
        }

        companion object {
            /**
             * Picks a swatch from the generated [palette], limits its lightness and saturation,
             * and applies the resulting colour to the avatar.
             */
            fun applyPaletteTint(model: ContactViewViewModel, palette: Palette?) {
                // With a null palette or no picked swatch, the cached colours from loadContact
                // stay in place.
                val pickedSwatch = palette?.let { pickPaletteSwatch(it) } ?: return
                // The HSL array holds hue, saturation and lightness in that order, with saturation
                // and lightness between 0 and 1.
                val hsl = pickedSwatch.hsl

                // Lightness is capped at 0.55 and saturation at 0.5. Example: a swatch of (200,
                // 0.8, 0.7) becomes (200, 0.5, 0.55), while (200, 0.3, 0.4) stays unchanged.
                if (hsl[2] > 0.55) {
                    hsl[2] = 0.55.toFloat()
                }

                if (hsl[1] > 0.5) {
                    hsl[1] = 0.5.toFloat()
                }

                val color = ColorUtils.HSLToColor(hsl)
                // Without a bound contact the cache key is the string "null".
                val id = model.currentContact?.contactId.toString()

                // The light and dark colours are both set to the clamped colour, and the text
                // colour is then read back via darkenColor for the same id.
                ColorCache.INSTANCE.putLightColor(id, color)
                ColorCache.INSTANCE.putDarkColor(id, color)

                val darkenedColor = ColorCache.INSTANCE.darkenColor(model.context, id)

                // postValue can be called from any thread; LiveData delivers the value on the main
                // thread.
                model._avatarBackgroundColor.postValue(color)
                model._avatarTextColor.postValue(darkenedColor)
            }
        }
    }
}
