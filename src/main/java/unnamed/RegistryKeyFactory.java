package unnamed;

/**
 * Creates a copy of the registry with the given entry stored under the type url.
 */
public final class RegistryKeyFactory implements EntryRegistryFactory {
  public final EntryRegistry registry;
  public final String typeUrl;

  public RegistryKeyFactory(EntryRegistry registry, String typeUrl) {
    this.registry = registry;
    this.typeUrl = typeUrl;
  }

  @Override
  public final EntryRegistry create(RegistryEntry entry) {
    // The entry goes into the object returned by registry.copy(), not into registry. Each call
    // starts again from registry.
    EntryRegistry f = registry.copy();
    f.put(typeUrl, entry);
    return f;
  }
}
