/*
 * Carries a type parameter and nothing else; it has no members.
 */
package unnamed;

public final class TypeMarker<T> {
}
