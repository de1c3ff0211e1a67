package unnamed;

import androidx.annotation.NonNull;

import com.welsanor.virtualmeeting.data.contacts.BaseContact;

import java.util.List;

/**
 * A searchable contact list as its presenter drives it.
 */
public interface ContactSearchView {
    void setPresenter(@NonNull ContactSearchPresenter presenter);

    void showContacts(@NonNull List<BaseContact> contacts);
}
