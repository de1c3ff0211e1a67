/*
 * Integer-divides milliseconds by 1000, so 2500 gives 2, and keeps -1 unchanged.
 */
package unnamed;

public final class TimeUtils {
    public static int millisToSeconds(int timestampMs) {
        return timestampMs == -1 ? timestampMs : timestampMs / 1000;
    }
}
