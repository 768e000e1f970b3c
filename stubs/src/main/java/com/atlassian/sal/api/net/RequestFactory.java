// Stand-in for SAL's RequestFactory: hands out real HTTP requests.
package com.atlassian.sal.api.net;

public class RequestFactory<T extends Request<?>> {
    private int soTimeout;

    /** Read time-out in milliseconds given to every request made afterwards (the host's setting); 0 waits for ever. */
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public Request<Response> createRequest(Request.MethodType methodType, String url) {
        return new Request<Response>(methodType, url).setSoTimeout(soTimeout);
    }
}
