/*
 * Names four kinds of prefilled search content: name, phone, email or unspecified. getEntries
 * exposes them as a list built once from values().
 */
package com.welsanor.virtualmeeting.ui.attendeesearch;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum AttendeeSearchContract$PreFilledContentType {
    NAME,
    PHONE,
    EMAIL,
    UNSPECIFIED;

    private static final EnumEntries<AttendeeSearchContract$PreFilledContentType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<AttendeeSearchContract$PreFilledContentType> getEntries() {
        return AttendeeSearchContract$PreFilledContentType.$ENTRIES;
    }
}
