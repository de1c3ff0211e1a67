package com.welsanor.virtualmeeting.ui.components

import com.welsanor.virtualmeeting.data.model.Attendee

/**
 * Label that shows an attendee's name, or an empty string when it has none.
 */

internal object AttendeeNameLabel: (Attendee) -> CharSequence {
  /**
   * A null attendeeName becomes an empty string, never null.
   */
  override fun invoke(it: Attendee): CharSequence {
    return it.attendeeName ?: ""
  }
}
