/*
 * Fixes the ValueWrapper constructor arguments to false and null.
 */
package unnamed;

public class EmptyValueWrapper extends ValueWrapper {
    protected EmptyValueWrapper() {
        super(false, null);
    }
}
