/*
 * Checks whether two regions of the same length match, using String.regionMatches when both inputs
 * are Strings and a manual character loop otherwise.
 */
package unnamed;

/**
 * Compares regions of two char sequences, optionally ignoring case.
 */
public class StringRegions {
    public static boolean regionMatches2(CharSequence sequence, boolean ignoreCase, int thisOffset, CharSequence other, int otherOffset, int length) {
        if (sequence instanceof String && other instanceof String) {
            return ((String) sequence).regionMatches(ignoreCase, thisOffset, (String) other, otherOffset, length);
        } else {
            int length1 = thisOffset;
            int length2 = otherOffset;
            boolean matches;
            // A negative offset or length, or a region running past either sequence's end, returns
            // false instead of throwing; for example, a length of 5 with offset 3 and length 3
            // gives 5 - 3 = 2 < 3, so the result is false. A length of 0 with offsets in range
            // returns true.
            if (thisOffset >= 0 && otherOffset >= 0 && length >= 0 && sequence.length() - thisOffset >= length && other.length() - otherOffset >= length) {
                for(int r = 0; r < length; ++r) {
                    char c1 = sequence.charAt(length1 + r);
                    char c2 = other.charAt(length2 + r);
                    if (c1 != c2) {
                        if (!ignoreCase) {
                            return false;
                        }

                        // Characters that differ still match if they are equal after upper-casing
                        // or after lower-casing, so pairs that are equal only in one case
                        // direction are also accepted.
                        if (Character.toUpperCase(c1) != Character.toUpperCase(c2) && Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                            return false;
                        }
                    }
                }

                matches = true;
            } else {
                matches = false;
            }

            return matches;
        }
    }
}
