/*
 * Dagger factory that builds a new ContactListViewModel on every get call. Each time, it passes
 * the ContactsRepository that the stored provider yields at that moment. create is a static
 * shortcut for the constructor.
 */
package unnamed;

import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.contacts.refactor.list.ContactListViewModel;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ContactListViewModelFactory implements Factory<ContactListViewModel> {
    public final Provider<ContactsRepository> provider;

    public ContactListViewModelFactory(Provider<ContactsRepository> provider) {
        this.provider = provider;
    }

    public static ContactListViewModelFactory create(Provider<ContactsRepository> provider) {
        return new ContactListViewModelFactory(provider);
    }

    @Override
    public ContactListViewModel get() {
        return new ContactListViewModel(provider.get());
    }
}
