package unnamed;

import androidx.annotation.NonNull;

/**
 * What a conference list screen asks of its presenter.
 */
public interface ConferencePresenterContract {
    /** Loads the list for the first time. */
    void start();

    /** Starts hearing repository changes. */
    void register();

    /** Stops hearing repository changes. */
    void unregister();

    /** Asks the server for the list again. */
    void refresh();

    /** The user picked a conference number. */
    void onNumberSelected(@NonNull String number);
}
