/*
 * Static helpers that treat null the same as empty, so callers need no separate null check, plus a
 * varargs wrapper over Arrays.asList.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Null-safe emptiness checks for texts and collections, and a list builder.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // The list is fixed-size and backed by the passed array: add or remove throws, and set
        // writes through to that array.
        return Arrays.asList(items);
    }

}
