/*
 * Holds one context and two storage providers, and passes them with a per-call client id to
 * ScopedStore.create for each new session.
 */
package unnamed;

import android.content.Context;

/**
 * Creates {@link ScopedStore} instances that share the same context and providers.
 */
public class SessionFactory {
  public final Context context;
  public final StorageProvider primaryStore;
  public final StorageProvider secondaryStore;
  public SessionFactory(Context context, StorageProvider primaryStore, StorageProvider secondaryStore) {
    this.context = context;
    this.primaryStore = primaryStore;
    this.secondaryStore = secondaryStore;
  }

  /**
   * Only clientId varies between calls; the context and both providers are the ones fixed at
   * construction.
   */
  public ScopedStore createSession(String clientId) {
    return ScopedStore.create(context, primaryStore, secondaryStore, clientId);
  }
}
