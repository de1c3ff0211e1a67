/*
 * Orders map entries holding CallStatus values by the values' own compareTo, ignoring the keys;
 * parseStatusMap sorts with the shared INSTANCE.
 */
package com.welsanor.settings.network.http;

import java.util.Comparator;
import java.util.Map;

import unnamed.CallStatus;

public final class NumberStatusComparator<T> implements Comparator {
    // Orders entries by the natural order of their values
    public static final NumberStatusComparator INSTANCE = new NumberStatusComparator();

    public final int compareEntries(
            Map.Entry<? extends String, ? extends CallStatus> callStatusEntry,
            Map.Entry<? extends String, ? extends CallStatus> t) {
        // Values must implement Comparable, or this cast throws ClassCastException.
        return ((Comparable) callStatusEntry.getValue()).compareTo(t.getValue());
    }

    @Override
    public int compare(Object callStatusEntry ,
    Object t) {
        // The raw compare casts both arguments, so only Map.Entry objects may be passed.
        return this.compareEntries((Map.Entry<String, CallStatus>)callStatusEntry, (Map.Entry<String, CallStatus>)t);
    }
}
