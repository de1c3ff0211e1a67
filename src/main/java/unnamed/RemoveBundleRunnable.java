/*
 * When run, hands stored metadata to the service's manager. It first calls q0, e().l() and r0 on
 * that manager, then requires metadata.c to be non-empty, and finally passes the metadata to k.
 */
package unnamed;

import com.google.android.gms.measurement.internal.zzn;

public final class RemoveBundleRunnable implements Runnable {
    public final zzn metadata;
    public final MeasurementService service;

    public RemoveBundleRunnable(MeasurementService service, zzn metadata) {
        this.metadata = metadata;
        this.service = service;
    }

    @Override
    public final void run() {
        MeasurementService.getManager(this.service).q0();
        com.google.android.gms.measurement.internal.i manager = MeasurementService.getManager(this.service);
        zzn metadata = this.metadata;
        manager.e().l();
        manager.r0();
        Preconditions.checkNotEmpty(metadata.c);
        manager.k(metadata);
    }
}
