/*
 * Holds a service, an i16 and three more values; run() passes the i16, packageName, eventName and
 * enabled, in that order, to N on the object reached through service.c.I().
 */
package unnamed;

import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

public final class ServiceEventTask implements Runnable {
    public final boolean enabled;
    public final String eventName;
    public final String packageName;
    public final AppMeasurementDynamiteService service;
    public final i16 event;

    public ServiceEventTask(AppMeasurementDynamiteService service, i16 event, String packageName, String eventName, boolean enabled) {
        this.event = event;
        this.packageName = packageName;
        this.eventName = eventName;
        this.enabled = enabled;
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.c.I().N(this.event, this.packageName, this.eventName, this.enabled);
    }
}
