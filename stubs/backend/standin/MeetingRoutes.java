package standin;

/** The REST stand-in's paths for virtual meetings and meet-me conference rooms: state and handlers. */
final class MeetingRoutes {
    void register(RestBackend backend) {
    }
}
