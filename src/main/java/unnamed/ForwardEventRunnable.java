/*
 * Captures a measurement service, a TaskEvent and two strings at construction. When run, it passes
 * the last three on through service.c.I().M. The call happens on whichever thread runs this
 * Runnable.
 */
package unnamed;

import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

public final class ForwardEventRunnable implements Runnable {
    public final TaskEvent listener;
    public final String firstValue;
    public final String secondValue;
    public final AppMeasurementDynamiteService service;

    public ForwardEventRunnable(AppMeasurementDynamiteService service, TaskEvent listener, String firstValue, String secondValue) {
        this.service = service;
        this.listener = listener;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        this.service.c.I().M(this.listener, this.firstValue, this.secondValue);
    }
}
