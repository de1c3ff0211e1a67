/*
 * Empty generic Collector implementation with no state or behaviour of its own.
 */
package unnamed;

public final class TypedMarker<T> implements Collector {
}
