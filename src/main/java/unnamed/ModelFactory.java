/*
 * Creates a Model for the requested class.
 */
package unnamed;

public interface ModelFactory {
    Model create(Class<?> modelClass);
}
