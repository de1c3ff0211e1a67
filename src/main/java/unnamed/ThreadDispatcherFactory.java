/*
 * Returns a new EventLoop built from the thread that calls create.
 */
package unnamed;

public final class ThreadDispatcherFactory {
   public static final EventLoop create() {
      return new kotlinx.coroutines.b(Thread.currentThread());
   }
}
