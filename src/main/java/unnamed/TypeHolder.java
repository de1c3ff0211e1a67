/*
 * An empty, final generic class with no members or behavior.
 */
package unnamed;

public final class TypeHolder<T> {}
