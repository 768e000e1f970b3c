// Stand-in for the wiki host's space permission: a type granted to a group or a user, on a space or site-wide (no space).
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class SpacePermission {
    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    public static final String SET_SPACE_PERMISSIONS_PERMISSION = "SETSPACEPERMISSIONS";

    /** The permission types that are granted on one space. */
    public static final Collection<String> GENERIC_SPACE_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            VIEWSPACE_PERMISSION, "EDITSPACE", "EXPORTPAGE", "SETPAGEPERMISSIONS", "REMOVEPAGE", "EDITBLOG", "REMOVEBLOG",
            "COMMENT", "REMOVECOMMENT", "CREATEATTACHMENT", "REMOVEATTACHMENT", "REMOVEMAIL", "EXPORTSPACE",
            SET_SPACE_PERMISSIONS_PERMISSION, "REMOVEOWNCONTENT"));

    private final String type;
    private Space space;
    private final String group;
    private ConfluenceUser user;

    public SpacePermission(String type, Space space, String group) {
        this.type = type;
        this.space = space;
        this.group = group;
    }

    public static SpacePermission createUserSpacePermission(String type, Space space, ConfluenceUser user) {
        SpacePermission permission = new SpacePermission(type, space, null);
        permission.user = user;
        return permission;
    }

    public String getType() {
        return type;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getGroup() {
        return group;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    @Override
    public String toString() {
        return type + (space == null ? "" : " on " + space.getKey()) + " to " + (user != null ? "user " + user.getName() : "group " + group);
    }
}
