// Stand-in for the issue tracker's application-link KeyAssociation: a local project key and its key in the remote application.
package com.atlassian.applinks;

public class KeyAssociation {
    private final String localKey;
    private final String remoteKey;

    public KeyAssociation(String localKey, String remoteKey) {
        this.localKey = localKey;
        this.remoteKey = remoteKey;
    }

    public String getLocalKey() {
        return localKey;
    }

    public String getRemoteKey() {
        return remoteKey;
    }
}
