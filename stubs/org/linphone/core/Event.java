// Stand-in for the Linphone SDK type org.linphone.core.Event, written for this app's callers:
// only the members they use.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** A SUBSCRIBE (or incoming NOTIFY) dialog for one event package. */
public class Event {
    private final Core core;
    private final Address resource;
    private final String name;
    private final int expires;
    private final Map<String, String> customHeaders = new LinkedHashMap<>();
    private Content body;
    private boolean sent;
    private boolean terminated;

    Event(Core core, Address resource, String name, int expires) {
        this.core = core;
        this.resource = resource;
        this.name = name;
        this.expires = expires;
    }

    public String getName() {
        return name;
    }

    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    /** Returns null when the header is absent. */
    public String getCustomHeader(String name) {
        for (Map.Entry<String, String> e : customHeaders.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Sends the SUBSCRIBE with an optional body; returns 0 when sent, -1 once terminated. */
    public int sendSubscribe(Content body) {
        if (terminated) {
            return -1;
        }
        this.body = body;
        sent = true;
        core.subscribed(this);
        return 0;
    }

    public void terminate() {
        terminated = true;
    }

    /** A live subscription to that event package of that user. */
    boolean isFor(String user, String event) {
        return sent && !terminated && name.equals(event) && resource != null && user.equals(resource.getUsername());
    }
}
