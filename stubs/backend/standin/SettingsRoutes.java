package standin;

/** The REST stand-in's paths for schedules, statuses, time slots, numbering plan, push mode, diagnose upload, web login: state and handlers. */
final class SettingsRoutes {
    void register(RestBackend backend) {
    }
}
