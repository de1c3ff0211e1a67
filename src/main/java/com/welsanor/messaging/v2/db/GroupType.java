package com.welsanor.messaging.v2.db;

import kotlin.enums.EnumEntriesKt;

import unnamed.EnumEntryList;

public enum GroupType {
    PUBLIC, PRIVATE, IM;

    /**
     * Built once from values(), so every getEntries call returns this same list.
     */
    private static final EnumEntryList $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntryList<GroupType> getEntries() {
        return $ENTRIES;
    }
}
