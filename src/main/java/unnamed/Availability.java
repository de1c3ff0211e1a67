package unnamed;

/**
 * Two separate queries: whether this is supported, and whether it is available.
 */
public interface Availability {

  /** Returns {@code true} if this object is supported. Otherwise, returns {@code false}. */
  boolean isSupported();

  /** Returns {@code true} if this object is available. Otherwise, returns {@code false}. */
  boolean isAvailable();
}
