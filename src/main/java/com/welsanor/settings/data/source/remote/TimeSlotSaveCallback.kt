package com.welsanor.settings.data.source.remote

/**
 * Result of ScheduleRemoteDataSource.saveTimeSlot; wasUpdated is true when the save was not followed by a status match.
 */
interface TimeSlotSaveCallback {
    fun onSuccess(wasUpdated: Boolean)
    fun onError(noPermission: Boolean, errorMsg: String)
}
