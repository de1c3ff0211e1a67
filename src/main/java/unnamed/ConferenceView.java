package unnamed;

import androidx.annotation.NonNull;

import com.welsanor.meetMe.conference.ConferencePresenter;

import java.util.List;

/**
 * The conference list screen as its presenter drives it.
 */
public interface ConferenceView {
    void attach(ConferencePresenter presenter);

    void setLoading(boolean loading);

    /** Whether the screen can be updated now. */
    boolean isActive();

    void showMessage(@NonNull String message);

    void showConferences(@NonNull List<Conference> conferences);
}
