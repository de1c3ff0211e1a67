/*
 * Returns its argument unchanged, typed as the caller's own type.
 */
package unnamed;

public final class IdentityUtil {

    public static <T> T identity(final T val) {
        return val;
    }
}
