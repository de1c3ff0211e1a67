package unnamed;

/**
 * Counts the Telecom connections the app's connection service holds for SIP calls: each
 * connection created is acquired, each one ended is released.
 */
public final class ConnectionRegistry {

    private static int liveConnections;

    private ConnectionRegistry() {
    }

    public static synchronized void acquire() {
        liveConnections++;
        Logger2.info("[Telecom Connection Service] %d connection(s) held", liveConnections);
    }

    public static synchronized void release() {
        if (liveConnections > 0) {
            liveConnections--;
        }
        Logger2.info("[Telecom Connection Service] %d connection(s) held", liveConnections);
    }

    public static synchronized boolean hasConnections() {
        return liveConnections > 0;
    }
}
