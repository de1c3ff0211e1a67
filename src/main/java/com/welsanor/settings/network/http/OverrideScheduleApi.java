/*
 * Sends one request that sets a timed override on a number. The caller's start and end date and
 * time parts are formatted into strings and bundled with the number and status ids into a
 * parameter map. That map is queued through the shared NetworkManager. Replies go to
 * OverrideScheduleResponseHandler and failures go to OverrideScheduleErrorHandler, and both report
 * to the same OverrideScheduleCallback, so the outcome arrives only later and asynchronously.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Map;

import kotlin.collections.MapsKt;

import unnamed.AppUtils;
import kotlin.jvm.internal.Intrinsics;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class OverrideScheduleApi {
    /**
     * Shared instance; the class has no fields, so calls through it share no state.
     */
    public static final OverrideScheduleApi instance = new OverrideScheduleApi();

    public interface OverrideScheduleCallback {
        void onSuccess();

        void onError(boolean forbidden, String message);
    }

    /**
     * The year is joined unpadded and unchecked, and only month and day go through
     * AppUtils.twoDigits; nothing checks that the day exists in that month.
     */
    public final String formatDate(int year, int month, int day) {
        return year + "-" + AppUtils.twoDigits(month) + "-" + AppUtils.twoDigits(day);
    }

    /**
     * Seconds are fixed at ":00", so override boundaries have minute precision.
     */
    public final String formatTime(int hour, int minute) {
        return AppUtils.twoDigits(hour) + ":" + AppUtils.twoDigits(minute) + ":00";
    }

    public final void setOverrideSchedule(
            Context context,
            String numberId,
            String statusId,
            int startYear,
            int startMonth,
            int startDay,
            int startHour,
            int startMinute,
            int endYear,
            int endMonth,
            int endDay,
            int endHour,
            int endMinute,
            OverrideScheduleCallback callback) {
        // These throw at once on null, before any request is built; callback is not checked and
        // may be null.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(numberId, "numberId");
        Intrinsics.checkNotNullParameter(statusId, "statusId");

        NetworkManager networkManager = NetworkManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.OverrideSchedule;

        // Start and end are not compared, so an end before the start is sent as given.
        Map overrideScheduleParams = MapsKt.mapOf(
                TuplesKt.to("number_id", numberId),
                TuplesKt.to("number_status_id", statusId),
                TuplesKt.to("override_duration", "1"),
                TuplesKt.to("override_duration_start_date", formatDate(startYear, startMonth, startDay)),
                TuplesKt.to("override_duration_start_time", formatTime(startHour, startMinute)),
                TuplesKt.to("override_duration_end_date", formatDate(endYear, endMonth, endDay)),
                TuplesKt.to("override_duration_end_time", formatTime(endHour, endMinute))
        );
        OverrideScheduleResponseHandler onResponseReceived = new OverrideScheduleResponseHandler(action, callback);
        // Only the error handler needs context and manager, which it hands to its
        // AutoSignOutRequest base.
        OverrideScheduleErrorHandler onRequestFailed = new OverrideScheduleErrorHandler(context, networkManager, action, callback);

        // The map goes in the third constructor slot with null in the fourth, the reverse of the
        // remove calls in this package.
        SettingsRequest request = new SettingsRequest(networkManager, action, overrideScheduleParams, null,
                onResponseReceived, onRequestFailed);
        networkManager.addToRequestQueue(request);
    }
}
