/*
 * Map that is also a MapMarker and adds a lookup by key.
 */
package unnamed;

import java.util.Map;

public interface ValueMap<K, V> extends Map<K, V>, MapMarker {
    V lookup(K key);
}
