/*
 * Five group constants, each carrying a fixed group name; CROWD_ADMINS maps to site-admins and
 * SYSTEM_ADMINS to system-administrators.
 */
package com.atlassian.studio.host.common;

/**
 * The groups every instance has, by their names.
 */
public enum OnDemandGroup {
    USERS("users"),
    ADMINISTRATORS("administrators"),
    SYSTEM_ADMINS("system-administrators"),
    CROWD_ADMINS("site-admins"),
    CONFLUENCE_USERS("confluence-users");

    private final String name;

    OnDemandGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
