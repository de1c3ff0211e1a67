package unnamed;

import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.contacts.refactor.view.ContactViewViewModel;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ContactViewViewModelFactory implements Factory<ContactViewViewModel> {
    public final Provider<ContactsRepository> provider;

    public ContactViewViewModelFactory(Provider<ContactsRepository> provider) {
        this.provider = provider;
    }

    public static ContactViewViewModelFactory create(Provider<ContactsRepository> provider) {
        return new ContactViewViewModelFactory(provider);
    }

    @Override
    public ContactViewViewModel get() {
        // A new view model on each call, over the repository the provider gives at that moment.
        return new ContactViewViewModel(provider.get());
    }
}
