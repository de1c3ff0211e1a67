package unnamed;

/**
 * Something that is started once its view is ready: {@link #start()} loads what it shows.
 */
public interface Startable {
    void start();
}
