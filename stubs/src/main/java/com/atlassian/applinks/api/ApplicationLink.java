// Stand-in for the application-links API's ApplicationLink: a link to a remote application at its RPC URL.
package com.atlassian.applinks.api;

import java.net.URI;

public class ApplicationLink {
    private final ApplicationType type;
    private final String name;
    private final URI rpcUrl;
    private boolean primary;

    public ApplicationLink(ApplicationType type, String name, URI rpcUrl) {
        this.type = type;
        this.name = name;
        this.rpcUrl = rpcUrl;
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

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * Both factories here are one unauthenticated factory, while the API's impersonating factory
     * sends requests as the current user.
     */
    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory();
    }

    public ApplicationLinkRequestFactory createImpersonatingAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory();
    }

    @Override
    public String toString() {
        return name + " (" + type + ", " + rpcUrl + ")";
    }
}
