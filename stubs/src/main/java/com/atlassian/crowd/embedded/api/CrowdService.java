// Stand-in for the embedded user directory: groups in memory, names matched without case.
package com.atlassian.crowd.embedded.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class CrowdService {
    private final Map<String, Group> groups = new ConcurrentSkipListMap<>();

    public Group getGroup(String name) {
        return groups.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Duplicates throw an unchecked exception here; Crowd's addGroup instead declares checked
     * exceptions.
     */
    public Group addGroup(Group group) {
        if (groups.putIfAbsent(group.getName().toLowerCase(Locale.ROOT), group) != null) {
            throw new IllegalArgumentException("Group already exists: " + group.getName());
        }
        return group;
    }

    public List<Group> getGroups() {
        return new ArrayList<>(groups.values());
    }
}
