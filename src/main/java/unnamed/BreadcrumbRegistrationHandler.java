/*
 * Refuses every breadcrumb handler: registration only logs a failure message and keeps nothing.
 */
package unnamed;

public class BreadcrumbRegistrationHandler implements BreadcrumbEventSource {

    @Override
    public void registerHandler(BreadcrumbEventHandler handler) {
        CrashLogger.getInstance().log("Could not register handler for breadcrumbs events.");
    }

}
