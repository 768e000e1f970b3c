// Stand-in for the plug-in system's controller: keeps whether each plug-in key is enabled.
package com.atlassian.plugin;

import java.util.Map;
import java.util.TreeMap;

public class PluginController {
    private final Map<String, Boolean> enabled = new TreeMap<>();

    public void enablePlugins(String... pluginKeys) {
        for (String key : pluginKeys) {
            enabled.put(key, true);
        }
    }

    public void disablePlugin(String pluginKey) {
        enabled.put(pluginKey, false);
    }

    /** The plug-in states as the host's part reads them; a key never named is absent. */
    public Map<String, Boolean> getPluginStates() {
        return enabled;
    }
}
