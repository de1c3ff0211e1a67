package standin;

/** The REST stand-in's paths for phonebook, corporate contacts, favorites: state and handlers. */
final class ContactRoutes {
    void register(RestBackend backend) {
    }
}
