/*
 * Holds speed-dial state as LiveData for the view. Personal and global dials are fetched
 * separately from SpeedDialRepository and, when call parking is enabled, split by the inclusive
 * minNumber..maxNumber range into parking and regular lists, each paired with its global
 * counterpart in a CombineMediatorLiveData. Selection lives in isSelected flags on the SpeedDial
 * objects and in one mutable list shared by regular and parking entries, with refresh() called
 * after each in-place change. Call and SMS handlers store their target and set a trigger; create
 * and delete report back through SpeedDialCreateCallback and SpeedDialDeleteCallback.
 */
package com.welsanor.call.parking

import android.app.Activity
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.call.R
import com.welsanor.call.utils.CombineMediatorLiveData
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.profile.Profile
import kotlinx.coroutines.launch
import org.json.JSONArray
import unnamed.AppUtils
import unnamed.PhonebookContact
import unnamed.Logger2
import unnamed.SpeedDial
import unnamed.refresh

class SpeedDialViewModel(application: FrsipApplication) : ViewModel() {
    /**
     * Kept internal so the callback classes can read string resources through model.application.
     */
    internal val application = application
    private val _speedDials: MutableLiveData<List<SpeedDial>> =
        MutableLiveData<List<SpeedDial>>()

    val speedDialsLiveData: LiveData<List<SpeedDial>>
        get() = _speedDials
    private val _globalSpeedDials: MutableLiveData<List<SpeedDial>> =
        MutableLiveData<List<SpeedDial>>()

    private val globalSpeedDialsLiveData: LiveData<List<SpeedDial>>
        get() = _globalSpeedDials

    /**
     * Regular personal and regular global lists combined for observers; parking entries are not
     * part of it while call parking is enabled.
     */
    private val _speedDialsMerged: CombineMediatorLiveData<List<SpeedDial>, List<SpeedDial>> =
        CombineMediatorLiveData<List<SpeedDial>, List<SpeedDial>>(
            speedDialsLiveData,
            globalSpeedDialsLiveData
        )

    private val _parkingSpeedDials: MutableLiveData<List<SpeedDial>> =
        MutableLiveData<List<SpeedDial>>()

    val parkingSpeedDialsLiveData: LiveData<List<SpeedDial>>
        get() = _parkingSpeedDials
    private val _globalParkingSpeedDials: MutableLiveData<List<SpeedDial>> =
        MutableLiveData<List<SpeedDial>>()

    private val globalParkingSpeedDialsLiveData: LiveData<List<SpeedDial>>
        get() = _globalParkingSpeedDials

    /**
     * Parking counterpart of _speedDialsMerged; both sources are set to empty lists on each fetch
     * while call parking is disabled.
     */
    private val _parkingGlobalSpeedDialsMerged: CombineMediatorLiveData<List<SpeedDial>, List<SpeedDial>> =
        CombineMediatorLiveData<List<SpeedDial>, List<SpeedDial>>(
            parkingSpeedDialsLiveData,
            globalParkingSpeedDialsLiveData
        )
    /**
     * One selection list for both regular and parking personal dials, mutated in place; init gives
     * it an empty ArrayList, which the !! in the select methods and deleteSelected rely on.
     */
    private val _selectedSpeedDials: MutableLiveData<MutableList<SpeedDial>> =
        MutableLiveData<MutableList<SpeedDial>>()

    val selectedSpeedDialsLiveData: LiveData<MutableList<SpeedDial>>
        get() = _selectedSpeedDials
    /**
     * Exposed as loading; set true before each repository request and back to false by every reply
     * handler, including the callback classes.
     */
    private val loading_ = MutableLiveData<Boolean>()
    private val _hasSelection = MutableLiveData(false)
    private val _repository: SpeedDialRepository = SpeedDialRepository.getInstance(application)

    private val _contactsEnabled = MutableLiveData(false)


    private val _audioCallTrigger = MutableLiveData(false)
    private val _videoCallTrigger = MutableLiveData(false)


    private val _smsTrigger = MutableLiveData(false)


    private val _successMessage = MutableLiveData("")


    /**
     * successMessage and errorMessage are exposed as MutableLiveData so the callback classes can
     * write them.
     */
    private val _errorMessage = MutableLiveData("")
    val successMessage: MutableLiveData<String>
        get() = _successMessage

    val errorMessage: MutableLiveData<String>
        get() = _errorMessage
    /**
     * Inclusive parking-spot range, read once when the model is constructed.
     */
    val minNumber: Long = AppUtils.getParkingSpotStart(application)
    val maxNumber: Long = AppUtils.getParkingSpotEnd(application)
    /**
     * canCall and saveAllowed take effect only when updateSaveButton is called.
     */
    var canCall = true
    var saveAllowed = true
    private val _saveButtonVisible = MutableLiveData(true)
    private val emptySpeedDial = SpeedDial()

    val saveButtonVisible: MutableLiveData<Boolean>
        get() = _saveButtonVisible

    val speedDialsMerged: CombineMediatorLiveData<List<SpeedDial>, List<SpeedDial>>
        get() = _speedDialsMerged

    val parkingGlobalSpeedDialsMerged: CombineMediatorLiveData<List<SpeedDial>, List<SpeedDial>>
        get() = _parkingGlobalSpeedDialsMerged

    val loading: MutableLiveData<Boolean>
        get() = loading_

    val hasSelection: MutableLiveData<Boolean>
        get() = _hasSelection

    val contactsEnabled: MutableLiveData<Boolean>
        get() = _contactsEnabled


    val audioCallTrigger: MutableLiveData<Boolean>
        get() = _audioCallTrigger
    val videoCallTrigger: MutableLiveData<Boolean>
        get() = _videoCallTrigger


    val smsTrigger: MutableLiveData<Boolean>
        get() = _smsTrigger

    /**
     * Written only by the speed-dial call handlers; outside code can read but not assign it.
     */
    var selectedSpeedDial: SpeedDial? = null
        private set

    init {
        _selectedSpeedDials.value = ArrayList<SpeedDial>()
    }

    /**
     * Copies the contact into a new SpeedDial with the given type; if its number falls in the
     * parking range, type becomes "40" and the current profile's username is set. With a range of
     * 700 to 799, number "705" is rewritten, "1234" keeps the given type, and a non-numeric number
     * throws NumberFormatException and returns null.
     */
    private fun buildSpeedDial(contact: PhonebookContact, type: String): SpeedDial? {
        val speedDial = SpeedDial()
        try {
            speedDial.firstName = contact.firstName
            speedDial.lastName = contact.lastName
            speedDial.firstNamePronunciation = contact.firstNamePronunciation
            speedDial.lastNamePronunciation = contact.lastNamePronunciation
            speedDial.otherName = contact.otherName
            speedDial.company = contact.company
            speedDial.department = contact.department
            speedDial.jobTitle = contact.jobTitle
            speedDial.phoneNumber = contact.phoneNumber
            speedDial.recordOwner = contact.recordOwner
            speedDial.type = type
            speedDial.contactId = contact.contactId
            speedDial.recordType = contact.recordType
            // Numbers in the parking range are stored as user entries owned by the current user
            if (minNumber <= speedDial.number.toLong() && speedDial.number.toLong() <= maxNumber) {
                speedDial.type = "40"
                speedDial.username = Profile.getUsername(application)
            }
            return speedDial
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Picks the first number the contact has in the order phone, mobile, SMS, other, fax, using
     * the SMS label only for the SMS number, and falls back to primaryNumber.
     */
    fun getContactDisplayLabel(contact: PhonebookContact): String? {
        if (contact.hasPhoneNumber()) return application.getString(R.string.phone_no) + contact.phoneNumber
        else if (contact.hasMobileNumber()) return application.getString(R.string.phone_no) + contact.mobileNumber
        else if (contact.hasSmsNumber()) return application.getString(R.string.sms) + contact.smsNumber
        else if (contact.hasOtherNumber()) return application.getString(R.string.phone_no) + contact.otherNumber
        else if (contact.hasFax()) return application.getString(R.string.phone_no) + contact.fax
        return application.getString(R.string.phone_no) + contact.primaryNumber
    }

    /**
     * Same idea for a SpeedDial, checked in the order number, name, SMS, other, mobile, with
     * phoneNumber as the fallback.
     */
    fun getSpeedDialDisplayLabel(contact: SpeedDial): String? {
        if (contact.hasNumber) return application.getString(R.string.phone_no) + contact.number
        else if (contact.hasName) return application.getString(R.string.phone_no) + contact.name
        else if (contact.hasSmsNumber) return application.getString(R.string.sms) + contact.smsNumber
        else if (contact.hasOtherNumber) return application.getString(R.string.phone_no) + contact.otherNumber
        else if (contact.hasMobileNumber) return application.getString(R.string.phone_no) + contact.mobileNumber
        return application.getString(R.string.phone_no) + contact.phoneNumber
    }

    /**
     * Clears the selection first because the lists it refers to are about to be replaced; on error
     * the personal lists keep their old contents.
     */
    fun fetchSpeedDials() {
        clearSelection()
        _hasSelection.setValue(false)
        loading.value = true
        _repository.fetchSpeedDials(object : SpeedDialRepository.ArrayCallback {
            override fun onError(errorMsg: String?) {
                Logger2.debug("errorMsg : $errorMsg")
                loading.value = false
            }

            override fun onSuccess(data: JSONArray) {
                loading.value = false
                Logger2.debug("GetSpeedDial response : $data")
                val remoteDials: List<SpeedDial> = SpeedDial().parseList(data)
                // With parking off, the parking list is emptied so entries from an earlier
                // parking-enabled fetch do not linger.
                if (!AppUtils.isCallParkingEnabled(application)) {
                    _parkingSpeedDials.value = emptyList()
                    _speedDials.value = remoteDials
                } else {
                    // Numbers inside the parking range go to the parking list
                    val (first, second) = remoteDials.partition {
                        // Bounds are inclusive and an unparseable number counts as regular: with a
                        // range of 700 to 799, "705" goes to parking, "1234" and "*9" to regular.
                        return@partition try {
                            (minNumber <= it.number.toLong() && it.number.toLong() <= maxNumber)
                        } catch (e: Exception) {
                            false
                        }

                    }
                    _parkingSpeedDials.value = first
                    _speedDials.value = second
                }
            }
        })
    }

    /**
     * Mirror of fetchSpeedDials for the global lists, parsing with the extra true flag; it clears
     * the same shared selection and sets the same loading flag.
     */
    fun fetchGlobalSpeedDials() {
        clearSelection()
        _hasSelection.setValue(false)
        loading.value = true
        _repository.fetchGlobalSpeedDials(object : SpeedDialRepository.ArrayCallback {
            override fun onError(errorMsg: String?) {
                Logger2.debug("errorMsg : $errorMsg")
                loading.value = false
            }

            override fun onSuccess(data: JSONArray) {
                loading.value = false
                Logger2.debug("getGlobalSpeedDial response : $data")
                val remoteDials: List<SpeedDial> = SpeedDial().parseList(data, true)
                if (!AppUtils.isCallParkingEnabled(application)) {
                    _globalParkingSpeedDials.value = emptyList()
                    _globalSpeedDials.value = remoteDials
                } else {
                    val (first, second) = remoteDials.partition {
                        return@partition try {
                            (minNumber <= it.number.toLong() && it.number.toLong() <= maxNumber)
                        } catch (e: Exception) {
                            false
                        }
                    }
                    _globalParkingSpeedDials.value = first
                    _globalSpeedDials.value = second
                }
            }
        })
    }

    /**
     * Starts both fetches; since they share loading, the first reply to arrive sets it false while
     * the other request may still be pending.
     */
    fun refreshSpeedDials() {
        viewModelScope.launch { fetchSpeedDials() }
        viewModelScope.launch { fetchGlobalSpeedDials() }
    }

    /**
     * Indexes the regular personal list; returns null before the first fetch and throws if
     * position is out of range.
     */
    fun getSpeedDialAt(position: Int): SpeedDial? {
        return _speedDials.getValue()?.get(position)
    }

    /**
     * Maps recordType to a type code; any other value gives "30". "User" yields "40", the same
     * code buildSpeedDial forces for parking numbers.
     */
    fun getContactCategory(contact: PhonebookContact): String {
        when (contact.recordType) {
            "Site", "Site-Internal" -> return "21"
            "User" -> return "40"
            else -> return "30"
        }
    }

    /**
     * Marks every regular and parking personal dial as selected and adds those not yet in the
     * shared list, skipping ones already contained by equals; global dials are left out.
     */
    fun updateSelectionState() {

        _speedDials.value?.filter { speedDial -> !speedDial.isSelected }
            ?.forEach { it.isSelected = true }

        speedDialsLiveData.value?.forEach {
            if (_selectedSpeedDials.value?.contains(it) == false) _selectedSpeedDials.value?.add(it)
        }


        val parkingSpeedDials = _parkingSpeedDials.value
        parkingSpeedDials?.filterNot { it.isSelected }?.forEach { it.isSelected = true }

        parkingSpeedDialsLiveData.value?.forEach {
            if (_selectedSpeedDials.value?.contains(it) == false) _selectedSpeedDials.value?.add(it)
        }

        _selectedSpeedDials.refresh()
    }

    /**
     * Toggles the parking entry at position in and out of the shared selection, keeping its
     * isSelected flag in step; hasSelection counts regular and parking picks together because the
     * list is shared.
     */
    fun selectParking(position: Int) {
        Logger2.debug("selectParking : %s", position)
        val speed = getParkingSpeedDialAt(position)
        if (speed != null) {
            if (_selectedSpeedDials.value?.contains(speed) == true) {
                _selectedSpeedDials.value?.remove(speed)
                speed.let { _parkingSpeedDials.value?.get(position)?.isSelected = false }
            } else {
                _selectedSpeedDials.value?.add(speed)
                _parkingSpeedDials.value?.get(position)?.isSelected = true
            }
        }
        _hasSelection.value = _selectedSpeedDials.value?.size!! > 0
        _selectedSpeedDials.refresh()
    }

    /**
     * Same toggle as selectParking but against the regular personal list through getSpeedDialAt.
     */
    fun selectSpeedDial(position: Int) {
        Logger2.debug("selectSpeedDial : %s", position)
        val speed = getSpeedDialAt(position)
        if (speed != null) {
            if (_selectedSpeedDials.getValue()?.contains(speed) == true) {
                _selectedSpeedDials.getValue()?.remove(speed)
                speed.let { _speedDials.getValue()?.get(position)?.isSelected = false }
            } else {
                _selectedSpeedDials.getValue()?.add(speed)
                _speedDials.getValue()?.get(position)?.isSelected = true
            }
        }
        _hasSelection.setValue(_selectedSpeedDials.getValue()?.size!! > 0)

        _selectedSpeedDials.refresh()
    }


    /**
     * Set by the contact-based SMS, video and audio handlers; none of them clear
     * selectedSpeedDial, so both may hold values at once.
     */
    var selectedContact: PhonebookContact? = null

    /**
     * This class never sets _smsTrigger back to false; the same holds for the audio and video
     * triggers.
     */
    fun onSmsClicked(contact: PhonebookContact) {
        Logger2.debug("smsButton Clicked")
        selectedContact = contact
        _smsTrigger.value = true
    }

    fun startConversation(activity: Activity, contact: PhonebookContact) {
        application.launchLoginScreen(activity, contact.imUser)
        Logger2.info("Start conversation activity to " + contact.imUser + " started")
    }

    /**
     * Clears isSelected on both personal lists and empties the shared list, but leaves
     * _hasSelection alone, which is why the fetch methods set it to false themselves.
     */
    fun clearSelection() {
        val currDials: List<SpeedDial>? = _speedDials.getValue()

        currDials?.filter{it.isSelected}?.forEach { it.isSelected = false }

        val currParkingDials: List<SpeedDial>? = _parkingSpeedDials.getValue()
        currParkingDials?.filter{it.isSelected}?.forEach { it.isSelected = false }

        _selectedSpeedDials.getValue()?.clear()
        _selectedSpeedDials.refresh()
    }

    /**
     * Visible only when both canCall and saveAllowed are true.
     */
    fun updateSaveButton() {
        _saveButtonVisible.value = canCall && saveAllowed
    }

    fun onVideoCallContact(contact: PhonebookContact) {
        Logger2.debug("VideoCallButton Clicked")
        selectedContact = contact
        _videoCallTrigger.value = true
    }

    /**
     * Shares _videoCallTrigger with onVideoCallContact, so both sources raise the same event.
     */
    fun onVideoCallSpeedDial(speedDial: SpeedDial) {
        Logger2.debug("VideoCallButton Clicked")
        selectedSpeedDial = speedDial
        _videoCallTrigger.value = true
    }

    /**
     * Video calls go through application.openChat, audio calls through application.startCall.
     */
    fun startVideoCall(activity: Activity, primaryNumber: String, displayName: String) {
        application.openChat(activity, primaryNumber, displayName)
        Logger2.info("Start video call to $displayName, $primaryNumber started")
    }

    fun onAudioCallContact(contact: PhonebookContact) {
        Logger2.debug("AudioCallButton Clicked")
        selectedContact = contact
        _audioCallTrigger.value = true
    }

    /**
     * Audio counterpart; raises the same _audioCallTrigger as onAudioCallContact.
     */
    fun onAudioCallSpeedDial(speedDial: SpeedDial) {
        Logger2.debug("AudioCallButton Clicked")
        selectedSpeedDial = speedDial
        _audioCallTrigger.value = true
    }


    fun startAudioCall(activity: Activity, primaryNumber: String, displayName: String) {
        application.startCall(activity, primaryNumber, displayName)
        Logger2.info("Start audio call to " + displayName + ", " + primaryNumber + " started")
    }

    /**
     * Sets loading before building; a null from buildSpeedDial clears loading and shows
     * invalid_number, otherwise SpeedDialCreateCallback ends loading and calls refreshSpeedDials.
     */
    fun createSpeedDial(contact: PhonebookContact, type: String) {
        loading_.value = true
        Logger2.debug("Contact : $contact")
        viewModelScope.launch {
            val speed = buildSpeedDial(contact, type)
            if (speed != null) {
                _repository.addSpeedDial(speed,  SpeedDialCreateCallback(this@SpeedDialViewModel))
            } else {
                loading_.value = false
                _errorMessage.value = application.getString(R.string.invalid_number)
            }
        }
    }


    /**
     * Sends a copy of the selection so later taps do not change the list handed to the repository;
     * an empty selection does nothing and does not touch loading. The parking range is passed
     * along with the list.
     */
    fun deleteSelected() {
        val tempList = _selectedSpeedDials.value?.toMutableList()
        val size = tempList?.size

        if (size!! > 0) {
            loading.value = true
            viewModelScope.launch {
                _repository.removeSpeedDials(
                    tempList!!.toList(),
                    SpeedDialDeleteCallback(this@SpeedDialViewModel),
                    minNumber,
                    maxNumber
                )
            }
        }
    }

    /**
     * Delegates to the repository's small-avatar loader with null as the last argument.
     */
    fun loadAvatar(imageView: ImageView, imUser: String, recordName: Boolean, orient: Int) {
        _repository.loadSmallAvatar(imageView, imUser, recordName, orient, null)
    }

    /**
     * Parking counterpart of getSpeedDialAt, with the same null and out-of-range behavior.
     */
    fun getParkingSpeedDialAt(position: Int): SpeedDial? {
        return _parkingSpeedDials.getValue()?.get(position)
    }
}
