package standin;

/** The REST stand-in's paths for sign-in, two-factor code, app token, device register and sign-out, passwords: state and handlers. */
final class AccountRoutes {
    void register(RestBackend backend) {
    }
}
