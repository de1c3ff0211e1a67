// Stand-in for the Linphone SDK type org.linphone.core.Config, written for this app's callers:
// only the members they use.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's settings, as "section" / "key" pairs. The paths it was created with are kept;
 * values set through it are held in memory.
 */
public class Config {
    private final String path;
    private final String factoryPath;
    private final Map<String, String> values = new HashMap<>();

    Config(String path, String factoryPath) {
        this.path = path;
        this.factoryPath = factoryPath;
    }

    public synchronized void setString(String section, String key, String value) {
        if (value == null) {
            values.remove(section + "/" + key);
        } else {
            values.put(section + "/" + key, value);
        }
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, Integer.toString(value));
    }

    public void setBool(String section, String key, boolean value) {
        setString(section, key, value ? "1" : "0");
    }
}
