package standin;

/** The REST stand-in's paths for IM users, groups and message status: state and handlers. */
final class MessagingRoutes {
    void register(RestBackend backend) {
    }
}
