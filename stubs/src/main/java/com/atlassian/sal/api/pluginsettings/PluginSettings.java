// Stand-in for SAL's PluginSettings: key/value settings kept in memory.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettings {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        // Keeps any object; SAL allows only strings, lists, maps and Properties.
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
