/*
 * A Collector whose emit always throws UnsupportedOperationException.
 */
package unnamed;

public final class NoOpCollector<T> implements Collector {

    @Override
    public Object emit(Object value, yf0 continuation) {
        throw new UnsupportedOperationException();
    }
}
