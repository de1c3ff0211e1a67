/*
 * Three static accessors. Each takes a holder and is declared to return a recyclerview g.f value,
 * an AtomicInteger or a StateBuffer, but its body throws a NullPointerException.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class AdapterStateHolder<T> {

    public static final androidx.recyclerview.widget.g.f getConfig(AdapterStateHolder holder) {
        throw null;
    }

    public static final AtomicInteger getCounter(AdapterStateHolder holder) {
        throw null;
    }

    public static final StateBuffer getBuffer(AdapterStateHolder holder) {
        throw null;
    }
}
