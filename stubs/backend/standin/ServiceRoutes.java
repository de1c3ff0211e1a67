package standin;

/** The REST stand-in's paths for speed dials, voicemail and greetings, announcements, BMS alarms, healthcare, block list: state and handlers. */
final class ServiceRoutes {
    void register(RestBackend backend) {
    }
}
