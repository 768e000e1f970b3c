// Stand-in for the wiki host's upgrade manager: runs each added upgrade task once, in order.
package com.atlassian.confluence.upgrade;

import com.atlassian.johnson.JohnsonEventContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpgradeManager {
    private final List<UpgradeTask> pending = new CopyOnWriteArrayList<>();

    public void addUpgradeTask(UpgradeTask task) {
        pending.add(task);
    }

    public boolean needUpgrade() {
        return !pending.isEmpty();
    }

    /** A failing task is reported to the container and stops the upgrade; it stays pending. */
    public void upgrade(JohnsonEventContainer container) throws UpgradeException {
        for (UpgradeTask task : pending) {
            try {
                task.doUpgrade();
            } catch (Exception e) {
                container.addEvent("Upgrade failed: " + e.getMessage());
                throw new UpgradeException("Upgrade task failed", e);
            }
            pending.remove(task);
        }
    }
}
