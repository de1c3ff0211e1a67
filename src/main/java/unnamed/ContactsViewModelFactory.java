package unnamed;

import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.contacts.refactor.main.ContactsViewModel;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ContactsViewModelFactory implements Factory<ContactsViewModel> {
    public final Provider<ContactsRepository> provider;

    public ContactsViewModelFactory(Provider<ContactsRepository> provider) {
        this.provider = provider;
    }

    public static ContactsViewModelFactory create(Provider<ContactsRepository> provider) {
        return new ContactsViewModelFactory(provider);
    }

    @Override
    public ContactsViewModel get() {
        // A new view model on each call, over the repository the provider gives at that moment.
        return new ContactsViewModel(provider.get());
    }
}
