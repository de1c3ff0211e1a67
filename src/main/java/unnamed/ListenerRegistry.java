/*
 * Contract for adding a listener under a string key and removing it by that key.
 */
package unnamed;

public interface ListenerRegistry {
    void register(String key, Listener listener);

    void unregister(String key);
}
