/*
 * Declares one method, emit, which takes a value and a yf0 continuation and returns Object.
 */
package unnamed;

public interface Collector<T> {
    Object emit(T value, yf0<? super d35> continuation);
}
