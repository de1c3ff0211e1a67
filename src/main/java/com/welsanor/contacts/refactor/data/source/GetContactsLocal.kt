package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact2

// Relies on the data source's default argument.
suspend fun getContactsLocal(
    repository: ContactsRepository
): Result<List<Contact2>> =
    repository.localDataSource.getContacts()
