// Stand-in for SAL's DarkFeatureManager: the feature keys enabled for all users, in memory.
package com.atlassian.sal.api.features;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DarkFeatureManager {
    private final Set<String> enabledForAllUsers = ConcurrentHashMap.newKeySet();

    public void enableFeatureForAllUsers(String featureKey) {
        enabledForAllUsers.add(featureKey);
    }

    public boolean isFeatureEnabledForAllUsers(String featureKey) {
        return enabledForAllUsers.contains(featureKey);
    }
}
