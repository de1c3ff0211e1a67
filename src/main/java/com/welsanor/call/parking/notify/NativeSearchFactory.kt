/*
 * Wraps a native contact search in a deferred suspend call whose result is a Cursor; the
 * repository is queried only when the lambda runs.
 */
package com.welsanor.call.parking.notify

import android.database.Cursor
import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.ContactQuery

internal class NativeSearchFactory(private val model: NotifyContactListViewModel)
  : Function1<ContactQuery, suspend () -> Result<Cursor>> {
  override fun invoke(
      search: ContactQuery): suspend () -> Result<Cursor> = suspend {
    model.repository.getNativeContacts(search)
  }
}
