/*
 * Stores the outcome of one lookup on the service in a shared AtomicReference, then wakes a thread
 * waiting on that reference.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class SyncResultRunnable implements Runnable {
    public final AtomicReference result;
    public final com.google.android.gms.measurement.internal.f service;

    public SyncResultRunnable(com.google.android.gms.measurement.internal.f service, AtomicReference result) {
        this.service = service;
        this.result = result;
    }

    @Override
    public final void run() {
        // The reference's monitor must be held to call notify on it.
        synchronized (this.result) {
            try {
                this.result.set(this.service.d().u(this.service.o().E(), MeasurementFlags.LOOKUP_FLAG));
            } finally {
                // Because notify sits in finally, a thread blocked in wait on the reference wakes
                // even when the lookup throws, and the reference then keeps its old value.
                this.result.notify();
            }
        }
    }
}
