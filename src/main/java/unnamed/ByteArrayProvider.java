/*
 * Declares a single source that hands out a byte array on request.
 */
package unnamed;

public interface ByteArrayProvider {
    byte[] getBytes();
}
