package standin;

/** The REST stand-in's paths for prepare call, call parking and extra settings: state and handlers. */
final class CallRoutes {
    void register(RestBackend backend) {
    }
}
