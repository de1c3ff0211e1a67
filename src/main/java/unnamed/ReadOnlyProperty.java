/*
 * Reads a value of type V for property on the object thisRef.
 */
package unnamed;

public interface ReadOnlyProperty<T, V> {
    V getValue(T thisRef, KProperty<?> property);
}
