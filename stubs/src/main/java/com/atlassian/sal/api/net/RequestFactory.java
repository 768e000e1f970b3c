// Stand-in for SAL's RequestFactory: hands out real HTTP requests.
package com.atlassian.sal.api.net;

public class RequestFactory<T extends Request<?>> {
    public Request<Response> createRequest(Request.MethodType methodType, String url) {
        return new Request<>(methodType, url);
    }
}
