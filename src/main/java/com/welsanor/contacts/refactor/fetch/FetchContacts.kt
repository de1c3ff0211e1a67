package com.welsanor.contacts.refactor.fetch

import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.utilities.stripPhoneNumber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.AppUtils
import unnamed.PhonebookContact
import unnamed.Logger2

object FetchContacts {
    /** This object, under the name Java callers use (FetchContacts.instance). */
    @JvmField
    val instance = this

    /**
     * Every launch from execute shares this one Job, so cancelling it stops all pending fetches
     * and the scope accepts no new ones.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    fun execute(application: FrsipApplication, listener: FetchListener?) {
        scope.launch {
            val contactsRepository = ContactsRepository.createInstance(application, application)
            val result = contactsRepository.fetchContactsInBackground()

            if (result.status == Result.Status.SUCCESS) {
                result.data?.let {
                    Logger2.log("Success. ${it.size} contacts")
                }
            } else {
                Logger2.log("Failed.")
                result.error?.let {
                    Logger2.log("Error message = ${it.message}")
                }
            }
        }
    }

    /**
     * Get existing contact by the ID or returns an empty contact instead of null.
     */
    fun getContactById(application: FrsipApplication, id: String): PhonebookContact {
        val repository = ContactsRepository.createInstance(application, application)
        return repository.getContactById(id) ?: PhonebookContact()
    }

    /**
     * Get existing contact by the IM user or returns an empty contact instead of null.
     */
    fun getContactByImUser(application: FrsipApplication, imUser: String): PhonebookContact {
        var contact: PhonebookContact? = findSmsContact(application, imUser)

        // For any user containing "sms_" this is never null, so the repository lookup runs only
        // for other users.
        if (contact == null) {
            val repository = ContactsRepository.createInstance(application, application)
            contact = repository.getContactByImUser(imUser) ?: PhonebookContact()
        }

        return contact
    }

    /**
     * Get existing contact by number or returns an empty contact instead of null.
     */
    fun getContactByNumber(application: FrsipApplication, number: String): PhonebookContact {
        var contact: PhonebookContact? = findSmsContact(application, number)

        // For any number containing "sms_" this is never null, so the repository lookup runs only
        // for other numbers.
        if (contact == null) {
            val repository = ContactsRepository.createInstance(application, application)
            contact = repository.getContactByNumber(number) ?: PhonebookContact()
        }

        return contact
    }

    /**
     * Find contact by the given name and user.
     */
    fun findContact(application: FrsipApplication, name: String, user: String): PhonebookContact {
        val repository = ContactsRepository.createInstance(application, application)
        return repository.getContactBySmsNumber(name, user) ?: PhonebookContact()
    }

    /**
     * Looks up the contact of an "sms_" user; returns null for any other user.
     */
    fun findSmsContact(application: FrsipApplication, user: String): PhonebookContact? {
        // The marker may appear anywhere in the user, not only at the start.
        if (!user.contains("sms_")) {
            return null
        }
        var contact: PhonebookContact? = null
        var cleanUser = AppUtils.removeSmsPrefix(user)
        cleanUser = cleanUser.stripPhoneNumber()

        val regionCode = AppUtils.getNumberType(AppUtils.getRegionForNumber(cleanUser))
        var name = cleanUser

        // Zero means no code to strip. Otherwise the code is removed only from the start, so
        // a code of 44 turns "4420" into "20".
        if (regionCode != 0) {
            name = cleanUser.removePrefix(regionCode.toString())
        }
        contact = findContact(application, name, cleanUser)
        return contact
    }

    interface FetchListener
}
