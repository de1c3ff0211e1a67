package com.welsanor.virtualmeeting.ui.list;

import androidx.annotation.NonNull;

import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType;

import unnamed.PresenterLifecycle;

/**
 * View of the Virtual Meeting list.
 */
public interface VirtualMeetingListView extends PresenterLifecycle {

    /**
     * @param type The type of Virtual Meetings this view is viewing.
     */
    void setMeetingType(@NonNull VirtualMeetingType type);

    void filterVirtualMeetings(@NonNull String searchKey);

    /**
     * Loads the Virtual Meetings.
     *
     * @param forceRefresh Whether an update should be explicitly requested.
     */
    void loadVirtualMeetings(boolean forceRefresh);

    /**
     * @param meeting The Virtual Meeting to display.
     */
    void showMeetingDetail(@NonNull VirtualMeeting meeting);

    void showError(@NonNull String error);

    public static final class DefaultImpls {
        /**
         * Bit 0 of mask means forceRefresh was not given, so it becomes false. A non-null superCallMarker always
         * throws UnsupportedOperationException.
         */
        public static void loadVirtualMeetings(VirtualMeetingListView virtualMeetingListView, boolean forceRefresh, int mask, Object superCallMarker) {
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: loadVirtualMeetings");
            }
            virtualMeetingListView.loadVirtualMeetings((mask & 1) != 0 ? false : forceRefresh);
        }
    }
}
