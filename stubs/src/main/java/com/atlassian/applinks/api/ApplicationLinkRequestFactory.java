// Stand-in for the application-links API's request factory: hands out real HTTP requests to the linked application.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;

public class ApplicationLinkRequestFactory {
    private final ApplicationLink link;

    public ApplicationLinkRequestFactory(ApplicationLink link) {
        this.link = link;
    }

    /** Throws when the link was made without credentials. */
    public Request<Response> createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException {
        if (link.getUsername() == null) {
            throw new CredentialsRequiredException("No credentials for " + link.getName());
        }
        return new Request<Response>(methodType, url).addBasicAuthentication(link.getUsername(), link.getPassword());
    }
}
