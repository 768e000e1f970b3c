// Stand-in for the wiki host's user directory: users by name.
package com.atlassian.confluence.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserAccessor {
    private final Map<String, ConfluenceUser> users = new ConcurrentHashMap<>();

    public void addUser(ConfluenceUser user) {
        users.put(user.getName(), user);
    }

    /** The user of that name, or null when there is none. */
    public ConfluenceUser getUserByName(String name) {
        return users.get(name);
    }
}
