/*
 * Turns a force-fetch flag into a deferred suspend call that reads the model's repository and
 * loads its contacts only when the returned lambda runs.
 */
package com.welsanor.call.parking.notify

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.PhonebookContact

internal class ContactsFetcherFactory(private val model: NotifyContactListViewModel)
  : Function1<Boolean, suspend () -> Result<List<PhonebookContact>>> {
  override fun invoke(
      forceFetch: Boolean): suspend () -> Result<List<PhonebookContact>> = suspend {
    model.repository.getContacts(forceFetch)
  }
}
