package com.welsanor.contacts.picker.corporate

import android.content.Context
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import unnamed.AppUtils
import unnamed.PhonebookContact

/**
 * One entry of the corporate phonebook, as the corporate picker lists it and its detail page shows
 * it. Every field is "" when the phonebook has no value for it.
 */
@Parcelize
data class CorporateContact(
    val id: String = "",
    val imUser: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val fullName: String = "",
    val firstNamePronunciation: String = "",
    val lastNamePronunciation: String = "",
    val otherName: String = "",
    val nameTitle: String = "",
    val phoneNumber: String = "",
    val mobileNumber: String = "",
    val otherNumber: String = "",
    val smsNumber: String = "",
    val fax: String = "",
    val email: String = "",
    val location: String = "",
    val company: String = "",
    val department: String = "",
    val jobTitle: String = ""
) : Parcelable {

    /**
     * First and last name in the order of the contacts-order setting (0: first name first), else
     * the full name, else the first number.
     */
    fun getDisplayName(context: Context): String {
        val name = if (AppUtils.getContactsOrderBy(context) == 0) "$firstName $lastName" else "$lastName $firstName"
        return when {
            name.isNotBlank() -> name.trim()
            fullName.isNotBlank() -> fullName.trim()
            else -> listOf(phoneNumber, mobileNumber, otherNumber, smsNumber).firstOrNull { it.isNotEmpty() } ?: ""
        }
    }

    /** The numbers that can be called, each with its label, in the order they are listed. */
    fun getNumbers(): Map<String, String> {
        val numbers = LinkedHashMap<String, String>()
        if (phoneNumber.isNotEmpty()) numbers[phoneNumber] = "Phone"
        if (mobileNumber.isNotEmpty()) numbers[mobileNumber] = "Mobile"
        if (otherNumber.isNotEmpty()) numbers[otherNumber] = "Other"
        if (smsNumber.isNotEmpty()) numbers[smsNumber] = "SMS"
        return numbers
    }

    companion object {
        /** The phonebook entry [contact] as a corporate contact. */
        fun from(contact: PhonebookContact) = CorporateContact(
            id = contact.contactId ?: "",
            imUser = contact.imUser ?: "",
            firstName = contact.firstName ?: "",
            lastName = contact.lastName ?: "",
            fullName = contact.fullName ?: "",
            firstNamePronunciation = contact.firstNamePronunciation ?: "",
            lastNamePronunciation = contact.lastNamePronunciation ?: "",
            otherName = contact.otherName ?: "",
            nameTitle = contact.nameTitle ?: "",
            phoneNumber = contact.phoneNumber ?: "",
            mobileNumber = contact.mobileNumber ?: "",
            otherNumber = contact.otherNumber ?: "",
            smsNumber = contact.smsNumber ?: "",
            fax = contact.fax ?: "",
            email = contact.email ?: "",
            location = contact.location ?: "",
            company = contact.company ?: "",
            department = contact.department ?: "",
            jobTitle = contact.jobTitle ?: ""
        )
    }
}
