// Stand-in for the plug-in system's accessor: reads the state kept by the PluginController.
package com.atlassian.plugin;

public class PluginAccessor {
    private final PluginController pluginController;

    public PluginAccessor(PluginController pluginController) {
        this.pluginController = pluginController;
    }

    public boolean isPluginEnabled(String pluginKey) {
        return Boolean.TRUE.equals(pluginController.getPluginStates().get(pluginKey));
    }
}
