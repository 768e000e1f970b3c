// Stand-in for the application-links API's ApplicationLink: a link to a remote application at its RPC URL.
package com.atlassian.applinks.api;

import java.net.URI;

public class ApplicationLink {
    private final ApplicationType type;
    private final String name;
    private final URI rpcUrl;
    private final String username;
    private final String password;
    private boolean primary;

    /** A link whose requests carry Basic credentials; without a username its requests need credentials. */
    public ApplicationLink(ApplicationType type, String name, URI rpcUrl, String username, String password) {
        this.type = type;
        this.name = name;
        this.rpcUrl = rpcUrl;
        this.username = username;
        this.password = password;
    }

    public ApplicationType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public URI getRpcUrl() {
        return rpcUrl;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory(this);
    }

    public ApplicationLinkRequestFactory createImpersonatingAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory(this);
    }

    @Override
    public String toString() {
        return name + " (" + type + ", " + rpcUrl + ")";
    }
}
