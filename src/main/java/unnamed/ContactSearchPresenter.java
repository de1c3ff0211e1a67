package unnamed;

import androidx.annotation.Nullable;

/**
 * What a searchable contact list asks of its presenter.
 */
public interface ContactSearchPresenter {
    /** Opens the contact sources and shows all their contacts. */
    void subscribe();

    /** Shows the contacts matching the term; null or empty shows all. */
    void search(@Nullable CharSequence term);
}
