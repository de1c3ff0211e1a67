/*
 * Contract for a byte payload that exposes its bytes and a length.
 */
package unnamed;

public interface BinaryPayload {

    int getLength();

    byte[] getBytes();

}
