/*
 * Wraps a byte array as a primitive, non-constructed encoded value. Hash and asn1Equals compare
 * only these bytes, and only against another DerOctetString. encode writes the bytes under the
 * fixed identifier 20. encodedLength adds one identifier byte, the length field's size and the
 * content.
 */
package unnamed;

import java.io.IOException;

import org.bouncycastle.util.Strings;

public class DerOctetString extends PrimitiveObject implements OctetStringType {
    public byte[] octets;

    public DerOctetString(byte[] array) {
        this.octets = Hashing.copyBytes(array);
    }

    @Override
    public int hashCode() {
        return Hashing.hashBytes(this.octets);
    }

    @Override
    public String getString() {
        return Strings.b(this.octets);
    }

    @Override
    public boolean asn1Equals(PrimitiveObject obj) {
        if (!(obj instanceof DerOctetString)) {
            return false;
        }
        return Hashing.bytesEqual(this.octets, ((DerOctetString) obj).octets);
    }

    @Override
    public void encode(EncodingStream dest) throws IOException {
        dest.writeEncoded(20, this.octets);
    }

    @Override
    public String toString() {
        return getString();
    }

    @Override
    public int encodedLength() {
        // Example: 3 content bytes give LengthEncoder.encodedLength(3) + 1 + 3.
        return LengthEncoder.encodedLength(this.octets.length) + 1 + this.octets.length;
    }

    @Override
    public boolean isConstructed() {
        return false;
    }
}
