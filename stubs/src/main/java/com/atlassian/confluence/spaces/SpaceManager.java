// Stand-in for the wiki host's space manager: the spaces in memory, by key.
package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpaceManager {
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();

    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    public void saveSpace(Space space) {
        spaces.put(space.getKey(), space);
    }

    public List<Space> getAllSpaces() {
        return new ArrayList<>(spaces.values());
    }
}
