// Stand-in for SAL's PluginSettingsFactory: hands out the one in-memory global settings.
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {
    private final PluginSettings globalSettings = new PluginSettings();

    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
