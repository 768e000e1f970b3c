// Stand-in for the plug-in system's component registrar: the host components by interface.
package com.atlassian.plugin.osgi.hostcomponents;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentRegistrar {
    public interface InstanceBuilder {
        void forInstance(Object instance);
    }

    private final Map<Class<?>, Object> components = new LinkedHashMap<>();

    public InstanceBuilder register(Class<?> mainInterface) {
        return instance -> components.put(mainInterface, instance);
    }

    public Map<Class<?>, Object> getComponents() {
        return components;
    }
}
