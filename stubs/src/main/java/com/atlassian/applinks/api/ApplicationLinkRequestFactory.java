// Stand-in for the application-links API's request factory: hands out real HTTP requests to the linked application.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;

public class ApplicationLinkRequestFactory {
    public Request<Response> createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException {
        return new Request<>(methodType, url);
    }
}
