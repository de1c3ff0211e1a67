package unnamed

/**
 * Builds the contact the editor saves: [mergeExisting] first copies the stored contact, then
 * [mergeEdited] lays the fields of the editor form over it.
 */
object ContactMerger {

    /** Copies every stored field of [existing], its id and bookkeeping included, into [target]. */
    fun mergeExisting(target: PhonebookContact, existing: PhonebookContact) {
        target.contactId = existing.contactId
        target.imUser = existing.imUser
        target.fullName = existing.fullName
        target.employeeType = existing.employeeType
        target.faculty = existing.faculty
        target.studentProgram = existing.studentProgram
        target.studentYear = existing.studentYear
        target.studentLevel = existing.studentLevel
        target.buddy = existing.buddy
        target.ringType = existing.ringType
        target.recordType = existing.recordType
        target.recordOwner = existing.recordOwner
        target.favorite = existing.favorite
        target.group = existing.group
        target.indexFirst = existing.indexFirst
        target.indexLast = existing.indexLast
        target.indexFirstPronunciation = existing.indexFirstPronunciation
        target.indexLastPronunciation = existing.indexLastPronunciation
        mergeEdited(target, existing)
    }

    /** Copies the fields the editor form holds from [edited] into [target]; an emptied field stays empty. */
    fun mergeEdited(target: PhonebookContact, edited: PhonebookContact) {
        target.nameTitle = edited.nameTitle
        target.firstName = edited.firstName
        target.lastName = edited.lastName
        target.otherName = edited.otherName
        target.firstNamePronunciation = edited.firstNamePronunciation
        target.setLastNamePronunciationValue(edited.lastNamePronunciation)
        target.phoneNumber = edited.phoneNumber
        target.mobileNumber = edited.mobileNumber
        target.otherNumber = edited.otherNumber
        target.smsNumber = edited.smsNumber
        target.fax = edited.fax
        target.email = edited.email
        target.company = edited.company
        target.jobTitle = edited.jobTitle
        target.department = edited.department
        target.location = edited.location
    }
}
