/*
 * Wraps a phonebook contact search in a deferred suspend call: invoking the factory only builds
 * the lambda, and the model's repository is read and queried when that lambda runs.
 */
package com.welsanor.call.parking.notify

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.PhonebookContact
import unnamed.ContactQuery

internal class ContactSearchFactory(private val model: NotifyContactListViewModel)
  : Function1<ContactQuery, suspend () -> Result<List<PhonebookContact>>> {
  override fun invoke(
      search: ContactQuery): suspend () -> Result<List<PhonebookContact>> = suspend {
    model.repository.searchContacts(search)
  }
}
