/*
 * Turns a source value of a declared type into a serialized value, using a context.
 */
package unnamed;

import java.lang.reflect.Type;

public interface ValueSerializer<T> {
    SerializedValue serialize(T src, Type typeOfSrc, SerializationContext context);
}
