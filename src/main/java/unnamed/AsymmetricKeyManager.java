package unnamed;

/**
 * Key manager base for asymmetric keys that also knows the class of the public key-proto.
 *
 * @param <KeyProtoT> the type of the private key-proto.
 * @param <PublicKeyProtoT> the type of public key-proto corresponding to the private key-proto.
 */
public abstract class AsymmetricKeyManager<
        KeyProtoT extends com.google.crypto.tink.shaded.protobuf.MessageLite,
        PublicKeyProtoT extends com.google.crypto.tink.shaded.protobuf.MessageLite>
    extends KeyManagerBase<KeyProtoT> {
  public final Class<PublicKeyProtoT> publicKeyClass;

  /**
   * Constructs a new AsymmetricKeyManager.
   *
   * @param keyClass is the class object of the ProtoType of the private key managed by the keyManager.
   * @param publicKeyClass is the class object of the ProtoType of the public key managed by the keyManager.
   * @param factories the {@code PrimitiveFactory} instances passed to the base class.
   */
  @SafeVarargs
  public AsymmetricKeyManager(
      Class<KeyProtoT> keyClass,
      Class<PublicKeyProtoT> publicKeyClass,
      PrimitiveFactory<?, KeyProtoT>... factories) {
    super(keyClass, factories);
    this.publicKeyClass = publicKeyClass;
  }
}
