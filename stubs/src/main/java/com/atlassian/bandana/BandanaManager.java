// Stand-in for the host's key-value settings store: values in memory, by context and key.
package com.atlassian.bandana;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BandanaManager {
    private final Map<BandanaContext, Map<String, Object>> values = new ConcurrentHashMap<>();

    public void setValue(BandanaContext context, String key, Object value) {
        values.computeIfAbsent(context, c -> new ConcurrentHashMap<>()).put(key, value);
    }

    public Object getValue(BandanaContext context, String key) {
        Map<String, Object> inContext = values.get(context);
        return inContext == null ? null : inContext.get(key);
    }
}
