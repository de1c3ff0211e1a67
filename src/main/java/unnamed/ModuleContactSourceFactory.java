/*
 * A Dagger factory that supplies a ContactSource by passing the provider's application to
 * ContactsDataSources.getLocalSource; create is the static way to build one.
 */
package unnamed;

import com.welsanor.contacts.refactor.data.source.ContactSource;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import dagger.internal.Factory;
import javax.inject.Provider;

/** Provides the local contact source (the profile's contacts databases). */
public final class ModuleContactSourceFactory implements Factory<ContactSource> {
    public final Provider<FrsipApplication> applicationProvider;

    public ModuleContactSourceFactory(Provider<FrsipApplication> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    public static ModuleContactSourceFactory create(Provider<FrsipApplication> applicationProvider) {
        return new ModuleContactSourceFactory(applicationProvider);
    }

    @Override
    public ContactSource get() {
        // Nothing is cached here: each get resolves the provider and calls getLocalSource again.
        return ContactsDataSources.getLocalSource(applicationProvider.get());
    }
}
