// Stand-in for the host's application configuration: properties, set-up state and step; save() keeps a snapshot.
package com.atlassian.config;

import java.util.Map;
import java.util.TreeMap;

public class ApplicationConfiguration {
    private final Map<String, Object> properties = new TreeMap<>();
    private Map<String, Object> saved = new TreeMap<>();
    private boolean setupComplete;
    private String currentSetupStep;

    public synchronized boolean isSetupComplete() { return setupComplete; }
    public synchronized void setSetupComplete(boolean setupComplete) { this.setupComplete = setupComplete; }
    public synchronized String getCurrentSetupStep() { return currentSetupStep; }
    public synchronized void setCurrentSetupStep(String currentSetupStep) { this.currentSetupStep = currentSetupStep; }
    public synchronized Object getProperty(String key) { return properties.get(key); }
    public synchronized void setProperty(String key, Object value) { properties.put(key, value); }

    /** Keeps the properties, the set-up flag and the step as the saved configuration. */
    public synchronized void save() throws ConfigurationException {
        saved = new TreeMap<>(properties);
        saved.put("setupComplete", setupComplete);
        saved.put("setupStep", currentSetupStep);
    }

    public synchronized Map<String, Object> getSavedConfiguration() {
        return new TreeMap<>(saved);
    }
}
