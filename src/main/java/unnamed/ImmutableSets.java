/*
 * Builds an unmodifiable set from an array; a null element throws NullPointerException.
 */
package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ImmutableSets {

    public static <E> Set<E> of(E[] array) {
        HashSet<E> hashSet = new HashSet<>(array.length);
        for (E e : array) {
            Objects.requireNonNull(e);
            // add returns false for a repeated element, so the loop throws instead of continuing.
            if (hashSet.add(e)) continue;
            throw new IllegalArgumentException("duplicate element: " + e);
        }
        return Collections.unmodifiableSet(hashSet);
    }
}
