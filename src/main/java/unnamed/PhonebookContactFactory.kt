@file:JvmName("PhonebookContactFactory")

package unnamed

/**
 * Builds a [PhonebookContact] from named fields, as Kotlin callers write it (`PhonebookContact(phoneNumber = n)`).
 * Every field left out keeps the value of the no-argument constructor: "" for text, and the
 * symbol index character for the four name indexes. The phone number and student year may be given
 * as null, as a server answer can leave them out.
 */
fun PhonebookContact(
    contactId: String = "",
    imUser: String = "",
    firstName: String = "",
    lastName: String = "",
    otherName: String = "",
    fullName: String = "",
    firstNamePronunciation: String = "",
    lastNamePronunciation: String = "",
    nameTitle: String = "",
    company: String = "",
    department: String = "",
    jobTitle: String = "",
    employeeType: String = "",
    faculty: String = "",
    studentProgram: String = "",
    studentYear: String? = "",
    studentLevel: String = "",
    phoneNumber: String? = "",
    mobileNumber: String = "",
    otherNumber: String = "",
    smsNumber: String = "",
    fax: String = "",
    email: String = "",
    location: String = "",
    recordType: String = "",
    isSynced: Boolean = false
): PhonebookContact = PhonebookContact().also {
    it.contactId = contactId
    it.imUser = imUser
    it.firstName = firstName
    it.lastName = lastName
    it.otherName = otherName
    it.fullName = fullName
    it.firstNamePronunciation = firstNamePronunciation
    it.setLastNamePronunciationValue(lastNamePronunciation)
    it.nameTitle = nameTitle
    it.company = company
    it.department = department
    it.jobTitle = jobTitle
    it.employeeType = employeeType
    it.faculty = faculty
    it.studentProgram = studentProgram
    it.studentYear = studentYear
    it.studentLevel = studentLevel
    it.phoneNumber = phoneNumber
    it.mobileNumber = mobileNumber
    it.otherNumber = otherNumber
    it.smsNumber = smsNumber
    it.fax = fax
    it.email = email
    it.location = location
    it.recordType = recordType
    it.isSynced = isSynced
}
