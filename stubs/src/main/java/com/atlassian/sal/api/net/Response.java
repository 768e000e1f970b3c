// Stand-in for SAL's Response: the status and body of one HTTP answer.
package com.atlassian.sal.api.net;

public class Response {
    private final int statusCode;
    private final String statusText;
    private final String body;

    public Response(int statusCode, String statusText, String body) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * Never fails here; in SAL reading the body can throw ResponseException.
     */
    public String getResponseBodyAsString() {
        return body;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
