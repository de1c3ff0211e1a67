package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.PhonebookContact

// Relies on the data source's default argument.
suspend fun getContactsLocal(
    repository: ContactsRepository
): Result<List<PhonebookContact>> =
    repository.localDataSource.getContacts()
