// Stand-in for the wiki host's settings manager: the global settings and description in memory.
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
    private volatile Settings globalSettings = new Settings();
    private volatile GlobalDescription globalDescription;

    public Settings getGlobalSettings() {
        return globalSettings;
    }

    public void updateGlobalSettings(Settings settings) {
        globalSettings = settings;
    }

    public GlobalDescription getGlobalDescription() {
        return globalDescription;
    }

    public void updateGlobalDescription(GlobalDescription description) {
        globalDescription = description;
    }
}
