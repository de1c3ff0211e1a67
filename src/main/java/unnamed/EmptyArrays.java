/*
 * Holds one shared zero-length array of od2.
 */
package unnamed;

public final class EmptyArrays {

    public static final od2<?>[] EMPTY_ARRAY = new od2[0];

}
