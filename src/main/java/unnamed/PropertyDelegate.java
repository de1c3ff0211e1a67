/*
 * Describes a property read through two receivers, also callable as a two-argument function that
 * returns its value.
 */
package unnamed;

public interface PropertyDelegate<D, E, V> extends KProperty<V>, Function2<D, E, V> {
    Object getDelegate(D receiver1, E receiver2);

    PropertyDelegate.PropertyGetter<D, E, V> getGetter();

    interface PropertyGetter<D, E, V> extends KProperty.Getter<V>, Function2<D, E, V> {
    }

}
