/*
 * Orders PickupNeighbour objects by name; compareValues puts a null name before any non-null name.
 */
package com.welsanor.settings.network.http;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import unnamed.PickupNeighbour;

public final class NeighbourNameComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Any argument that is not a PickupNeighbour throws ClassCastException here.
        String first = ((PickupNeighbour) a).getName();
        String second = ((PickupNeighbour) b).getName();

        return ComparisonsKt.compareValues(first, second);
    }
}
