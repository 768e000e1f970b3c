// Stand-in for the plug-in system's split start-up: lateStartup enables the tenanted plug-ins the host named.
package com.atlassian.plugin;

import java.util.concurrent.atomic.AtomicInteger;

public class SplitStartupPluginSystemLifecycle {
    private final PluginController pluginController;
    private final String[] tenantedPluginKeys;
    private final AtomicInteger lateStartups = new AtomicInteger();

    public SplitStartupPluginSystemLifecycle(PluginController pluginController, String... tenantedPluginKeys) {
        this.pluginController = pluginController;
        this.tenantedPluginKeys = tenantedPluginKeys;
    }

    public void lateStartup() {
        lateStartups.incrementAndGet();
        // Only marks the keys enabled; the plug-in system's lateStartup also installs and starts
        // plug-ins.
        pluginController.enablePlugins(tenantedPluginKeys);
    }

    public int getLateStartupCount() {
        return lateStartups.get();
    }
}
