/*
 * Lists the three group kinds and returns them as a Kotlin entries list built once from values().
 */
package com.welsanor.messaging.v2.db;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum GroupType {
    PUBLIC, PRIVATE, IM;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<GroupType> getEntries() {
        return $ENTRIES;
    }
}
