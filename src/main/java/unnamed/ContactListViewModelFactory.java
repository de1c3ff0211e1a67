package unnamed;

import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.contacts.refactor.list.ContactListViewModel;

public final class ContactListViewModelFactory implements Factory2<ContactListViewModel> {
    public final InstanceProvider<ContactsRepository> provider;

    public ContactListViewModelFactory(InstanceProvider<ContactsRepository> provider) {
        this.provider = provider;
    }

    public static ContactListViewModelFactory create(InstanceProvider<ContactsRepository> provider) {
        return new ContactListViewModelFactory(provider);
    }

    @Override
    public ContactListViewModel get() {
        // Each call builds a new view model. The repository is taken from the provider at that
        // moment.
        ContactListViewModel l = new ContactListViewModel(provider.get());
        return l;
    }
}
