package unnamed;

/**
 * Anything registered with ConferenceRepository; it is told only through the listener interfaces
 * (ConferenceListListener, ConferenceChangeListener) it also implements.
 */
public interface ConferenceListener {
}
