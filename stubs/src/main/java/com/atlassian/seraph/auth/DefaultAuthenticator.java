// Stand-in for the host's web authenticator: the session attribute holding the logged-in user.
package com.atlassian.seraph.auth;

public class DefaultAuthenticator {
    public static final String LOGGED_IN_KEY = "logged-in-user";
}
