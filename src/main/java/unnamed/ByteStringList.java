/*
 * A raw List extended with methods to append a ByteString, get an unmodifiable view, make a
 * mutable copy and read raw elements by index.
 */
package unnamed;

import com.google.protobuf.ByteString;

import java.util.List;

public interface ByteStringList extends List {
    void appendBytes(ByteString byteString);

    List<?> getUnmodifiableView();

    ByteStringList mutableCopy();

    Object getRawElement(int index);
}
