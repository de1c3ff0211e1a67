/*
 * Context element offering a lookup that returns a CoroutineContext, and a copy of itself.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public interface ScopedContext<S> extends ContextElement<S> {
    CoroutineContext get(CoroutineContext.a element);

    ScopedContext<S> copy();
}
