/*
 * A Dagger factory whose get builds a new remote source through
 * ContactsDataSources.getRemoteSource, from the application the provider gives at that moment.
 */
package unnamed;

import com.welsanor.contacts.refactor.data.source.ContactSource;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import dagger.internal.Factory;
import javax.inject.Provider;

/** Provides the remote contact source (the profile's server). */
public final class ContactSourceFactory implements Factory<ContactSource> {
    public final Provider<FrsipApplication> applicationProvider;

    public ContactSourceFactory(Provider<FrsipApplication> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    public static ContactSourceFactory create(Provider<FrsipApplication> applicationProvider) {
        return new ContactSourceFactory(applicationProvider);
    }

    @Override
    public ContactSource get() {
        // Nothing is cached, so each call reads the profile's server address afresh.
        return ContactsDataSources.getRemoteSource(applicationProvider.get());
    }
}
