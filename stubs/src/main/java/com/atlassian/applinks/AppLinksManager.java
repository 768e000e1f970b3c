// Stand-in for the issue tracker's AppLinksManager: application URLs and project key associations kept in memory.
package com.atlassian.applinks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLinksManager {
    private final Map<Application, String> primaryUrls = new ConcurrentHashMap<>();
    private final Map<String, KeyAssociations> associations = new ConcurrentHashMap<>();

    public String getPrimaryRemoteUrl(Application application) {
        return primaryUrls.get(application);
    }

    public void setPrimaryRemoteUrl(Application application, String url) {
        primaryUrls.put(application, url);
    }

    public KeyAssociations getKeyAssociations(Application application, String projectKey) {
        KeyAssociations found = associations.get(application + ":" + projectKey);
        return found == null ? new KeyAssociations() : found;
    }

    public void addKeyAssociation(Application application, String projectKey, String remoteKey) {
        associations.computeIfAbsent(application + ":" + projectKey, k -> new KeyAssociations())
                .add(new KeyAssociation(projectKey, remoteKey));
    }
}
