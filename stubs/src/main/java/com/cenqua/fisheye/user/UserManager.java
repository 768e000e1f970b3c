// Stand-in for the code-review host's user manager: users and passwords in memory; a login is kept in the session.
package com.cenqua.fisheye.user;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.cenqua.fisheye.LicensePolicyException;
import com.cenqua.fisheye.rep.DbException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserManager {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    public void addUser(String userName, String password) {
        passwords.put(userName, password);
    }

    /** Null when the user is unknown or the password wrong; a request, when given, gets the login in its session. */
    public UserLogin login(HttpServletRequest req, HttpServletResponse resp, String userName, String password, boolean rememberMe)
            throws DbException, LicensePolicyException {
        if (userName == null || password == null || !password.equals(passwords.get(userName)))
            return null;
        UserLogin login = new UserLogin(userName);
        if (req != null)
            req.getSession().setAttribute(DefaultAuthenticator.LOGGED_IN_KEY, login);
        return login;
    }
}
