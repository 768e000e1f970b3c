// Stand-in for the wiki host's dark feature manager: the site-wide enabled features in memory.
package com.atlassian.confluence.setup.settings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DarkFeaturesManager {
    private final Set<String> siteFeatures = new CopyOnWriteArraySet<>();

    public void enableSiteFeature(String featureKey) {
        siteFeatures.add(featureKey);
    }

    public void disableSiteFeature(String featureKey) {
        siteFeatures.remove(featureKey);
    }

    public DarkFeatures getDarkFeaturesAllUsers() {
        return new DarkFeatures(Set.copyOf(siteFeatures));
    }
}
