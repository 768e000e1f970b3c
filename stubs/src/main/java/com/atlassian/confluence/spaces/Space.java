// Stand-in for the wiki host's space: key, name, its permissions and pages.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;

import java.util.ArrayList;
import java.util.List;

public class Space extends ConfluenceEntityObject {
    private String key;
    private String name;
    private final List<SpacePermission> permissions = new ArrayList<>();
    private final List<Page> pages = new ArrayList<>();

    public Space() {
    }

    public Space(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addPermission(SpacePermission permission) {
        permission.setSpace(this);
        permissions.add(permission);
    }

    public List<SpacePermission> getPermissions() {
        return permissions;
    }

    public List<Page> getPages() {
        return pages;
    }

    @Override
    public String toString() {
        return "Space(" + key + ", " + name + ")";
    }
}
