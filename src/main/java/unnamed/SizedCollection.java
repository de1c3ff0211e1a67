/*
 * Ties the collection's size to elementCount, which subclasses implement; size itself is final.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;

public abstract class SizedCollection<E>
        extends AbstractCollection<E>
        implements Collection<E>, Sized {
    @Override
    public final int size() {
        return elementCount();
    }

    // Number of elements, reported through size()
    public abstract int elementCount();

}
