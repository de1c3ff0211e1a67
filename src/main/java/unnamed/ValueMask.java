/*
 * Contract that exposes a mask and a value as two ints.
 */
package unnamed;

public interface ValueMask {
    int getMask();
    int getValue();
}
