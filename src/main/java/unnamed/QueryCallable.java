/*
 * Captures a service and three strings. When called, it runs q0 on the service's manager, then
 * returns what N yields for the three strings on f0's result.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class QueryCallable implements Callable {
    public final String appId;
    public final String origin;
    public final String name;
    public final MeasurementService service;

    public QueryCallable(MeasurementService service, String appId, String origin, String name) {
        super();
        this.appId = appId;
        this.origin = origin;
        this.name = name;
        this.service = service;
    }

    @Override
    public final Object call() throws Exception {
        MeasurementService.getManager(this.service).q0();
        return MeasurementService.getManager(this.service).f0().N(this.appId, this.origin, this.name);
    }
}
