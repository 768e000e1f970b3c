// Stand-in for the wiki host's LongRunningTaskId: the text id of a started task.
package com.atlassian.confluence.util.longrunning;

import java.util.UUID;

public class LongRunningTaskId {
    private final String id;

    private LongRunningTaskId(String id) {
        this.id = id;
    }

    public static LongRunningTaskId newInstance() {
        return new LongRunningTaskId(UUID.randomUUID().toString());
    }

    public static LongRunningTaskId valueOf(String id) {
        return new LongRunningTaskId(UUID.fromString(id).toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongRunningTaskId && id.equals(((LongRunningTaskId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
