// Stand-in for the wiki host's permission store: saved grants in memory, space grants also on their space.
package com.atlassian.confluence.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpacePermissionManager {
    private final List<SpacePermission> permissions = new CopyOnWriteArrayList<>();

    public void savePermission(SpacePermission permission) {
        if (permission.getSpace() != null) {
            permission.getSpace().addPermission(permission);
        }
        permissions.add(permission);
    }

    public List<SpacePermission> getAllPermissions() {
        return permissions;
    }
}
