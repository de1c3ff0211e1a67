package com.welsanor.call.parking.notify

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact2
import unnamed.ContactQuery

/**
 * The search is captured in the lambda, so the same query can rerun on refresh.
 */
internal class ContactSearchFactory(private val model: NotifyContactListViewModel)
  : Function1<ContactQuery, suspend () -> Result<List<Contact2>>> {
  override fun invoke(
      search: ContactQuery): suspend () -> Result<List<Contact2>> = suspend {
    model.repository.searchContacts(search)
  }
}
