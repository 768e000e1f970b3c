// Stand-in for the application-links API's CredentialsRequiredException: the link has no credentials for the request.
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception {
    public CredentialsRequiredException(String message) {
        super(message);
    }
}
