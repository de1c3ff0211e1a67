package unnamed;

import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.contacts.refactor.edit.ContactEditorViewModel;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ContactEditorViewModelFactory implements Factory<ContactEditorViewModel> {
    public final Provider<ContactsRepository> provider;

    public ContactEditorViewModelFactory(Provider<ContactsRepository> provider) {
        this.provider = provider;
    }

    public static ContactEditorViewModelFactory create(Provider<ContactsRepository> provider) {
        return new ContactEditorViewModelFactory(provider);
    }

    @Override
    public ContactEditorViewModel get() {
        // A new view model on each call, over the repository the provider gives at that moment.
        return new ContactEditorViewModel(provider.get());
    }
}
