/*
 * Supplies a StorageProvider from StorageModule.provideStorageProvider, passed through
 * ProviderChecks.checkNotNullFromProvides with a message for a null result. Each get call asks the
 * module again, while the single ContextProvider lives in a holder class initialized on first use.
 */
package unnamed;

public final class ContextProvider implements InstanceSupplier<StorageProvider> {
    @Override public StorageProvider get() {
        return provideInstance();
    }

    public static final class InstanceHolder {
        public static final ContextProvider INSTANCE = new ContextProvider();

        public static ContextProvider getInstance() {
            return INSTANCE;
        }
    }

    public static ContextProvider getInstance() {
        return InstanceHolder.getInstance();
    }

    public static StorageProvider provideInstance() {
        return ProviderChecks.checkNotNullFromProvides(StorageModule.provideStorageProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
