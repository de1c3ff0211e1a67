/*
 * Declares a measurement facade. It reads app, instance and screen identifiers, reads and sets
 * conditional and ordinary user properties, logs events with Bundle parameters, and sets default
 * event parameters and the user id.
 */
package unnamed;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface MeasurementProxy {
    void clearConditionalUserProperty(String name);

    String getAppInstanceId();

    List<Bundle> getConditionalUserProperties(String origin, String name);

    String getCurrentScreenClass();

    String getCurrentScreenName();

    String getGmpAppId();

    int getMaxUserProperties(String origin);

    Map<String,Object> getUserProperties(String origin, String name, boolean includeInternal);

    void logEvent(String origin, String name, Bundle params);

    void setConditionalUserProperty(String origin, String name, Bundle params);

    void setDefaultEventParameters(Bundle bundle);

    long getCurrentTime();

    void setUserId(String userId);
}
