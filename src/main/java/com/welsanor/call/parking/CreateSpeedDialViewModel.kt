/*
 * Collects speed dial form input in plain properties, saves it as a phonebook contact through the
 * repository, and only after that save succeeds registers the returned contact as a speed dial.
 * validate is separate, and addContact does not call it, so callers must run it first. Progress
 * and outcome reach the UI through LiveData: loading covers each network step, created turns true
 * once the speed dial call succeeds, and server messages naming a field are routed to
 * firstNameError or phoneError.
 */
package com.welsanor.call.parking

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.profile.Profile
import org.json.JSONObject
import unnamed.AppUtils
import unnamed.PhonebookContact
import unnamed.Logger2
import unnamed.SpeedDial
import kotlinx.coroutines.launch

class CreateSpeedDialViewModel(context: Application) : ViewModel() {

    private val application: Application = context
    var firstName = ""
    var lastName = ""
    var company = ""
    var email = ""
    var title = ""
    var address = ""
    var city = ""
    var state = ""
    var phone = ""
    var extension = ""
    var notes = ""
    var type = ""
    var enabled = false
    var firstNameEnabled = MutableLiveData(false)
    var phoneEnabled = MutableLiveData(false)
    var firstNameError = MutableLiveData<String>()
    var phoneError = MutableLiveData<String>()
    val loading = MutableLiveData(false)
    val created = MutableLiveData(false)
    /**
     * The cast requires the Application passed in to be a FrsipApplication; any other Application
     * throws ClassCastException when the view model is built.
     */
    private val repository = SpeedDialRepository.getInstance(context as FrsipApplication)


    fun addContact() {
        loading.value = true

        val contact = PhonebookContact(
            firstName = firstName,
            lastName = lastName,
            otherName = company,
            firstNamePronunciation = email,
            lastNamePronunciation = title,
            company = address,
            department = city,
            jobTitle = state,
            phoneNumber = phone,
            mobileNumber = extension,
            smsNumber = notes,
            otherNumber = type
        )

        viewModelScope.launch {

            // Runs in viewModelScope, so the save and everything after it is cancelled when the
            // view model is cleared.
            val result = repository.saveContact(contact, true)
            when (result.status) {
                Result.Status.SUCCESS -> {
                    loading.value = false
                    // The contact returned by the repository, not the local one, feeds toRequest,
                    // so its contactId carries into the speed dial; the !! throws if a SUCCESS
                    // result carries null data.
                    createSpeedDial(result.data!!, "40")
                }
                // Every status other than SUCCESS lands here, including any added later.
                else -> {
                    loading.value = false
                    Logger2.log("${result.status} : ${result.error?.body?.message}")

                    // With no error body or message, no field error is set and the failure shows
                    // only in the log.
                    result.error?.body?.message?.let {
                        setFieldError(it)
                    }
                }
            }
        }
    }

    private fun createSpeedDial(contact: PhonebookContact, type: String) {
        // Set true again because addContact cleared it just before this call.
        loading.value = true
        viewModelScope.launch {
            repository.addSpeedDial(
                contact.toRequest(type),
                object : SpeedDialRepository.JsonCallback {
                    override fun onSuccess(data: JSONObject) {
                        loading.value = false
                        // created changes only here; onError leaves it false and sets no field
                        // error.
                        created.value = true
                        Logger2.log("Success : Created SpeedDial")
                    }

                    override fun onError(error: String?) {
                        loading.value = false
                        Logger2.log("Error : $error")
                    }
                }
            )
        }
    }

    private fun PhonebookContact.toRequest(type: String): SpeedDial {
        val speedDial = SpeedDial()
        speedDial.firstName = firstName
        speedDial.lastName = lastName
        speedDial.firstNamePronunciation = firstNamePronunciation
        speedDial.lastNamePronunciation = lastNamePronunciation
        speedDial.otherName = otherName
        speedDial.company = company
        speedDial.department = department
        speedDial.jobTitle = jobTitle
        speedDial.phoneNumber = phoneNumber
        // The username comes from the stored profile at request time, not from the contact.
        speedDial.username = Profile.getUsername(application)
        speedDial.type = type
        speedDial.contactId = contactId
        return speedDial
    }

    fun validate(): Boolean {

        // Checks stop at the first failure, so an empty first name and an empty phone set only
        // firstNameError; earlier error values are never cleared here.
        return if (firstName.isEmpty()) {
            firstNameError.value = "First Name Required"
            false
        } else if (phone.isEmpty()) {
            phoneError.value = "Phone Number Required"
            false
        } else if (phone.trim().length < 3) {
            // Short numbers must fall within the configured parking spot range
            if (!isValidPhone(phone.trim())) {
                phoneError.value = "Please Enter Valid Phone Number"
                return false
            }
            true
        } else {
            // Trimmed phones of three or more characters pass with no digit check, while a blank "
            // " trims to "" and fails in isValidPhone.
            true
        }
    }


    private fun setFieldError(message: String) {
        if (message.contains("First Name", true)) {
            // Keeps the text before the first colon, so "First Name required: detail" becomes
            // "First Name required"; a message naming both fields goes to firstNameError because
            // it is checked first.
            firstNameError.value = message.substringBefore(":")
        } else if (message.contains("Phone", true)) {
            phoneError.value = message.substringBefore(":")
        }
    }

    fun isValidPhone(number: String): Boolean {
        // -1 marks a non-numeric value, so a typed "-1" is rejected too; the range below is
        // inclusive, e.g. start 70 and end 79 accept "79".
        val value = number.toIntOrNull() ?: -1
        if (value == -1) {
            return false
        }

        val start = AppUtils.getParkingSpotStart(application)
        val end = AppUtils.getParkingSpotEnd(application)

        return value in start..end
    }
}
