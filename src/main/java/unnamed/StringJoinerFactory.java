/*
 * Returns a new java.util.StringJoiner with the given delimiter, prefix and suffix on each call.
 */
package unnamed;

import java.util.StringJoiner;

public final class StringJoinerFactory {

    public static StringJoiner create(CharSequence delimiter, CharSequence prefix, CharSequence suffix) {
        return new StringJoiner(delimiter, prefix, suffix);
    }
}
