package unnamed;

import dagger.internal.Factory;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

/** Provides the dispatcher the contacts repository does its IO on. */
public final class DispatcherFactory implements Factory<CoroutineDispatcher> {
    private static final DispatcherFactory INSTANCE = new DispatcherFactory();

    public static DispatcherFactory create() {
        return INSTANCE;
    }

    @Override
    public CoroutineDispatcher get() {
        return Dispatchers.getIO();
    }
}
