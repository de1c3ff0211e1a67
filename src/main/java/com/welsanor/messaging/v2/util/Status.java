/*
 * Lists the PENDING, RUNNING and FINISHED states and returns them as a Kotlin entries list built
 * once from values().
 */
package com.welsanor.messaging.v2.util;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum Status {PENDING, RUNNING, FINISHED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<Status> getEntries() {
        return $ENTRIES;
    }
}
