// Stand-in for the wiki host's LongRunningTaskManager: runs each task on its own daemon thread; a task is found
// again only by the user who started it.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.task.longrunning.LongRunningTask;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class LongRunningTaskManager {
    private final Map<LongRunningTaskId, LongRunningTask> tasks = new ConcurrentHashMap<>();
    private final Map<LongRunningTaskId, String> owners = new ConcurrentHashMap<>();

    public LongRunningTaskId startLongRunningTask(ConfluenceUser user, LongRunningTask task) {
        LongRunningTaskId id = LongRunningTaskId.newInstance();
        tasks.put(id, task);
        owners.put(id, user == null ? "" : user.getName());
        Thread thread = new Thread(task, "long-running-task-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    public LongRunningTask getLongRunningTask(ConfluenceUser user, LongRunningTaskId id) {
        return Objects.equals(owners.get(id), user == null ? "" : user.getName()) ? tasks.get(id) : null;
    }
}
