/*
 * Contract for a sink that accepts string messages and can be cleared.
 */
package unnamed;

public interface EventSink {
    void clear();

    void send(String message);
}
