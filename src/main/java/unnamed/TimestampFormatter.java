/*
 * Extends h with one method that turns a long timestamp into a String.
 */
package unnamed;

public interface TimestampFormatter extends kotlinx.coroutines.h {
    String formatTimestamp(long timestamp);
}
