/*
 * Lists the kinds of meeting-detail fields, each paired with the string resource for its title.
 * getTitleStringId returns that resource, while getEntries and Companion.getValues return the
 * constants as a list and as an array, both built once when the enum loads.
 */
package com.welsanor.virtualmeeting.ui;

import com.welsanor.virtualmeeting.R;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

public enum ContentType {
    /**
     * EditCellEditText picks a constant by its position here, from an XML integer, so reordering
     * the constants shifts that mapping.
     */
    TITLE(R.string.virtual_meeting_detail_title),
    LOCATION(R.string.virtual_meeting_detail_location),
    COMPANY(R.string.virtual_meeting_detail_company),
    TIME(R.string.virtual_meeting_detail_meeting_time),
    DESCRIPTION(R.string.virtual_meeting_detail_description),
    CALL_TO(R.string.virtual_meeting_detail_call_to),
    AUTO_DIAL_OUT(R.string.virtual_meeting_detail_auto_dial_out),
    ATTENDEES(R.string.virtual_meeting_detail_attendees),
    ACCESS_CODE(R.string.virtual_meeting_detail_access_code),
    HOST(R.string.virtual_meeting_detail_host),
    /**
     * Holds -1 instead of a resource id.
     */
    INVALID(-1);

    @NotNull
    private static final EnumEntries<ContentType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion(null);

    /**
     * This one array is returned on every getValues call, unlike values(), which makes a fresh
     * copy each time; callers must not change it.
     */
    @NotNull
    private static final ContentType[] values = values();

    private final int titleStringId;

    ContentType (int titleStringId) {
        this.titleStringId = titleStringId;
    }

    @NotNull
    public static EnumEntries<ContentType> getEntries() {
        return $ENTRIES;
    }

    /**
     * @return The string resource ID for the title of the cell represented by this content type.
     */
    public final int getTitleStringId() {
        return titleStringId;
    }

    public static final class Companion {

        public Companion(){}

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final ContentType[] getValues() {
            return ContentType.values;
        }
    }
}
