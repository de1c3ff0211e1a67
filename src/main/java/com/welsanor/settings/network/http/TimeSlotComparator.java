/*
 * Orders map entries holding TimeSlot2 values by the values' own compareTo, ignoring the keys;
 * parseTimeSlotMap sorts with the shared INSTANCE.
 */
package com.welsanor.settings.network.http;

import java.util.Comparator;
import java.util.Map;

import unnamed.TimeSlot2;

public final class TimeSlotComparator<T> implements Comparator {
    // Orders entries by the natural order of their values
    public static final TimeSlotComparator INSTANCE = new TimeSlotComparator();

    public final int compareEntries(
            Map.Entry<? extends String, ? extends TimeSlot2> timeSlotEntry,
            Map.Entry<? extends String, ? extends TimeSlot2> t) {
        // Values must implement Comparable, or this cast throws ClassCastException.
        return ((Comparable) timeSlotEntry.getValue()).compareTo(t.getValue());
    }

    @Override
    public int compare(Object timeSlotEntry ,
                       Object t) {
        // The raw compare casts both arguments, so only Map.Entry objects may be passed.
        return this.compareEntries((Map.Entry<String, TimeSlot2>)timeSlotEntry, (Map.Entry<String, TimeSlot2>)t);
    }
}
