/*
 * A Dagger factory that holds four providers. On each get it draws one value from each provider
 * and passes them to the ContactsRepository constructor in the order application, remote, local,
 * dispatcher.
 */
package unnamed;

import com.welsanor.contacts.refactor.data.source.ContactSource;
import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import dagger.internal.Factory;
import javax.inject.Provider;
import kotlinx.coroutines.CoroutineDispatcher;

/** Builds a {@link ContactsRepository} over the remote and local sources and the IO dispatcher. */
public final class ContactsRepositoryFactory implements Factory<ContactsRepository> {
    public final Provider<FrsipApplication> applicationProvider;
    public final Provider<ContactSource> remoteProvider;
    /**
     * The remote and local providers have the same type, ContactSource, so only their argument
     * position tells them apart. Swapping the two would still compile.
     */
    public final Provider<ContactSource> localProvider;
    public final Provider<CoroutineDispatcher> dispatcherProvider;

    public ContactsRepositoryFactory(Provider<FrsipApplication> applicationProvider,
            Provider<ContactSource> remoteProvider, Provider<ContactSource> localProvider,
            Provider<CoroutineDispatcher> dispatcherProvider) {
        this.applicationProvider = applicationProvider;
        this.remoteProvider = remoteProvider;
        this.localProvider = localProvider;
        this.dispatcherProvider = dispatcherProvider;
    }

    public static ContactsRepositoryFactory create(Provider<FrsipApplication> applicationProvider,
            Provider<ContactSource> remoteProvider, Provider<ContactSource> localProvider,
            Provider<CoroutineDispatcher> dispatcherProvider) {
        return new ContactsRepositoryFactory(applicationProvider, remoteProvider, localProvider,
                dispatcherProvider);
    }

    @Override
    public ContactsRepository get() {
        // Every get draws again from all four providers, so whether sources or the dispatcher are
        // shared between repositories depends on how those providers are scoped, not on this
        // class.
        return new ContactsRepository(applicationProvider.get(), remoteProvider.get(),
                localProvider.get(), dispatcherProvider.get());
    }
}
