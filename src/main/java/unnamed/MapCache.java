/*
 * Keeps a HashMap index from each key to the Node that BaseMap's addNode creates, so get needs no
 * walk of the base structure. put never overwrites: an existing key returns its current value
 * unchanged, while a new key is added to both structures and returns null. remove clears the key
 * from both.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class MapCache<K, V> extends BaseMap<K, V> {
    public final HashMap<K, Node<K, V>> map = new HashMap<>();
    public boolean contains(K key) {
        return map.containsKey(key);
    }

    @Override
    public Node<K, V> get(K key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        Node<K, V> entry = get(key);
        if (entry != null) {
            return entry.value;
        }
        Node<K, V> node = addNode(key, value);
        map.put(key, node);
        return null;
    }

    @Override
    public V remove(K key) {
        V v = super.remove(key);
        map.remove(key);
        return v;
    }

    // returns the entry linked before the node stored for key, or null if key is absent
    public Map.Entry<K, V> getEntry(K key) {
        if (contains(key)) {
            Node<K, V> node = get(key);
            return node.previous;
        }
        return null;
    }
}
