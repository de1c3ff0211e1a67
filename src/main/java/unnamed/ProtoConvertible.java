/*
 * Contract for types that produce a toProto result and report whether they are initialized.
 */
package unnamed;

public interface ProtoConvertible {
    com.google.crypto.tink.shaded.protobuf.b0 toProto();

    boolean isInitialized();
}
