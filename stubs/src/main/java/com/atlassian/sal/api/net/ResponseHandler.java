// Stand-in for SAL's ResponseHandler: receives every response of Request.execute(handler).
package com.atlassian.sal.api.net;

public interface ResponseHandler<T extends Response> {
    void handle(T response) throws ResponseException;
}
