package com.welsanor.messaging.v2.util;

import kotlin.enums.EnumEntriesKt;

import unnamed.EnumEntryList;

public enum Status {PENDING, RUNNING, FINISHED;

    /**
     * Built once from values(), so every getEntries call returns this same list.
     */
    private static final EnumEntryList $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntryList<Status> getEntries() {
        return $ENTRIES;
    }
}
