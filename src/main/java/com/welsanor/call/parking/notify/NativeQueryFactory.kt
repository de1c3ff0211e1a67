/*
 * Builds a deferred suspend call that fetches the device's native contacts as a Cursor from the
 * model's repository when it is run.
 */
package com.welsanor.call.parking.notify

import android.database.Cursor
import com.welsanor.frsiplibrary.network.retro.Result

internal class NativeQueryFactory(private val model: NotifyContactListViewModel)
  : Function0<suspend () -> Result<Cursor>> {
  override fun invoke(): suspend () -> Result<Cursor> = suspend {
    model.repository.getNativeContacts()
  }
}
