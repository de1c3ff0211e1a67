/*
 * Delayed task that, when executed and only if owner.a_4.t() is true, calls b(2000L) on the object
 * that C returns for the owner.
 */
package unnamed;

public final class TimeoutTask extends DelayedTask {
    public final com.google.android.gms.measurement.internal.f owner;

    public TimeoutTask(com.google.android.gms.measurement.internal.f service, TaskHost host) {
        super(host);
        owner = service;
    }

    @Override
    public final void execute() {
        if (owner.a_4.t()) {
            com.google.android.gms.measurement.internal.f.C(owner).b(2000L);
        }
    }
}
