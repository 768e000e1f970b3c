// Stand-in for the host's component container: components the host registered, by name.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerManager {
    private static final Map<String, Object> components = new ConcurrentHashMap<>();

    public static Object getComponent(String name) {
        return components.get(name);
    }

    public static void registerComponent(String name, Object component) {
        components.put(name, component);
    }
}
