/*
 * Time slot deletion reports the same two outcomes as status deletion: success, or a flagged
 * error.
 */
package com.welsanor.settings.data.source.remote;

/**
 * Result of ScheduleRemoteDataSource.deleteTimeSlot.
 */
public interface TimeSlotDeleteCallback {
    void onSuccess();
    void onError(boolean noPermission, String errorMsg);
}
