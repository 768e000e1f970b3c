// Stand-in for the wiki host's action base: texts from the action's own bundle, action errors and the current user.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ConfluenceActionSupport {
    public static final String INPUT = "input";
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";

    private final List<String> actionErrors = new ArrayList<>();

    /** The text of the key in the bundle named after the action's class, or the key when it has none. */
    public String getText(String key) {
        try {
            return ResourceBundle.getBundle(getClass().getName(), Locale.getDefault(), getClass().getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getText(String key, List<?> args) {
        return MessageFormat.format(getText(key), args.toArray());
    }

    public void addActionError(String message) {
        actionErrors.add(message);
    }

    public List<String> getActionErrors() {
        return actionErrors;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
