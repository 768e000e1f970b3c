// Stand-in for SAL's ComponentLocator: a registry of host components that the host's part fills.
package com.atlassian.sal.api.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentLocator {
    private static final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

    public static <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }

    public static <T> void setComponent(Class<T> type, T component) {
        if (component == null) {
            components.remove(type);
        } else {
            components.put(type, component);
        }
    }
}
