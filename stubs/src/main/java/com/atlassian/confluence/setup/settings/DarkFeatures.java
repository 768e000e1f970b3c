// Stand-in for the wiki host's set of enabled dark features.
package com.atlassian.confluence.setup.settings;

import java.util.Set;

public class DarkFeatures {
    private final Set<String> enabledFeatures;

    public DarkFeatures(Set<String> enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public boolean isFeatureEnabled(String featureKey) {
        return enabledFeatures.contains(featureKey);
    }
}
